// Stand-in for androidx.media3 (not served here): only the members this app calls.
// Hands every call to the wrapped child source.
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.upstream.Allocator;

public abstract class WrappingMediaSource implements MediaSource {
    protected final MediaSource mediaSource;

    protected WrappingMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mediaSource.releasePeriod(mediaPeriod);
    }
}
