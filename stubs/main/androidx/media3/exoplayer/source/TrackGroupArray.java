// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();
}
