// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer.upstream;

public interface Allocator {
}
