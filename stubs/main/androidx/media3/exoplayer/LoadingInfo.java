// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer;

public final class LoadingInfo {
    public final long playbackPositionUs;

    public LoadingInfo(long playbackPositionUs) {
        this.playbackPositionUs = playbackPositionUs;
    }
}
