// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.exoplayer.upstream.Allocator;

public interface MediaSource {
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs);

    void releasePeriod(MediaPeriod mediaPeriod);
}
