// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.common;

public final class StreamKey {
}
