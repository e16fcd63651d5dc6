/*
 * Wraps a media source so that its periods prepare, select subtitle tracks, seek and discard
 * buffers from a start position returned by the embedded subtitle renderer's prerollStartUs, while
 * the positions reported back to the player stay at the requested playback position. createPeriod
 * creates the child period at the pre-roll start, and each Period forwards most calls straight to
 * that child. selectTracks and seekToUs pass the shifted position to the child and then, when the
 * pre-roll start is earlier, raise the child's returned position back to at least the requested
 * one. Prepare must run before the child's callbacks arrive, because they are relayed through the
 * callback it stores.
 */
package org.dratedor.player;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;
import java.util.List;

/** Adds pre-roll support for the embedded subtitle renderer. */
final class SubtitlePrerollMediaSource extends WrappingMediaSource {

    /**
     * Supplies the pre-roll start for any position and is shared by every period this source
     * creates.
     */
    private final EmbeddedSubtitleRenderer subtitles;

    SubtitlePrerollMediaSource(MediaSource mediaSource, EmbeddedSubtitleRenderer subtitles) {
        super(mediaSource);
        this.subtitles = subtitles;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // The child starts loading at the pre-roll start instead of startPositionUs.
        MediaPeriod child =
                mediaSource.createPeriod(id, allocator, subtitles.prerollStartUs(startPositionUs));
        return new Period(child);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // Only periods returned by createPeriod may be released here, because the cast unwraps the
        // child created for them.
        mediaSource.releasePeriod(((Period) mediaPeriod).child);
    }

    private final class Period implements MediaPeriod, MediaPeriod.Callback {

        private final MediaPeriod child;

        /**
         * Stored by prepare and used to relay the child's notifications.
         */
        private Callback callback;
        /**
         * Set by the latest selectTracks call when a media3 cue track is selected; seekToUs and
         * discardBuffer move their position back only while it is true.
         */
        private boolean timedTextSelected;

        Period(MediaPeriod child) {
            this.child = child;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            this.callback = callback;
            // Passing this wrapper as the callback routes the child's notifications through
            // onPrepared and onContinueLoadingRequested below.
            child.prepare(this, subtitles.prerollStartUs(positionUs));
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            // Reports the wrapper rather than the child, because the player holds only the
            // wrapper.
            callback.onPrepared(this);
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod source) {
            callback.onContinueLoadingRequested(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            child.maybeThrowPrepareError();
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return child.getTrackGroups();
        }

        @Override
        public List<StreamKey> getStreamKeys(List<ExoTrackSelection> trackSelections) {
            return child.getStreamKeys(trackSelections);
        }

        @Override
        public long selectTracks(
                ExoTrackSelection[] selections,
                boolean[] mayRetainStreamFlags,
                SampleStream[] streams,
                boolean[] streamResetFlags,
                long positionUs) {
            // Cleared on every call, so deselecting the cue track stops pre-roll on later seeks
            // and discards.
            timedTextSelected = false;
            for (int i = 0; i < selections.length; i++) {
                ExoTrackSelection selection = selections[i];
                if (selection != null
                        && MimeTypes.APPLICATION_MEDIA3_CUES.equals(selection.getSelectedFormat().sampleMimeType)) {
                    timedTextSelected = true;
                    // Only a new or non-retainable cue stream is selected at the pre-roll start; a
                    // retained stream keeps reading, so the loop stops and the normal selection
                    // below runs at positionUs.
                    if (streams[i] == null || !mayRetainStreamFlags[i]) {
                        long selectionPositionUs = subtitles.prerollStartUs(positionUs);
                        long selectedPositionUs =
                                child.selectTracks(
                                        selections,
                                        mayRetainStreamFlags,
                                        streams,
                                        streamResetFlags,
                                        selectionPositionUs);
                        return restorePlaybackPosition(positionUs, selectionPositionUs, selectedPositionUs);
                    }
                    break;
                }
            }

            // Here the pre-roll position equals positionUs, so the child's result is returned
            // unchanged.
            return restorePlaybackPosition(
                    positionUs,
                    positionUs,
                    child.selectTracks(
                            selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs));
        }

        @Override
        public long seekToUs(long positionUs) {
            long seekPositionUs = timedTextSelected ? subtitles.prerollStartUs(positionUs) : positionUs;
            return restorePlaybackPosition(positionUs, seekPositionUs, child.seekToUs(seekPositionUs));
        }

        /**
         * For example, with playback 10000000, pre-roll 8000000 and a child result of 8000000,
         * this returns 10000000; if the pre-roll is not earlier, the child's value is returned as
         * is.
         */
        private long restorePlaybackPosition(
                long playbackPositionUs, long prerollPositionUs, long postPrerollPositionUs) {
            return prerollPositionUs < playbackPositionUs
                    ? Math.max(playbackPositionUs, postPrerollPositionUs)
                    : postPrerollPositionUs;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
            // Keeps samples back to the pre-roll start so that a later pre-roll can still read
            // them.
            long discardPositionUs = timedTextSelected ? subtitles.prerollStartUs(positionUs) : positionUs;
            child.discardBuffer(discardPositionUs, toKeyframe);
        }

        @Override
        public long readDiscontinuity() {
            return child.readDiscontinuity();
        }

        @Override
        public void setUsesStreamPrerollFlags() {
            child.setUsesStreamPrerollFlags();
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            // Adjusts the requested position without pre-roll; seekToUs applies the shift
            // afterwards.
            return child.getAdjustedSeekPositionUs(positionUs, seekParameters);
        }

        @Override
        public long getBufferedPositionUs() {
            return child.getBufferedPositionUs();
        }

        @Override
        public long getNextLoadPositionUs() {
            return child.getNextLoadPositionUs();
        }

        @Override
        public boolean continueLoading(LoadingInfo loadingInfo) {
            return child.continueLoading(loadingInfo);
        }

        @Override
        public boolean isLoading() {
            return child.isLoading();
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            child.reevaluateBuffer(positionUs);
        }

        @Override
        public long setEndPositionUs(long endPositionUs) {
            return child.setEndPositionUs(endPositionUs);
        }
    }
}
