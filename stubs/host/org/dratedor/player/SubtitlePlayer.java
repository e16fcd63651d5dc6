// Stand-in for ExoPlayer's playback loop around the embedded subtitle plug-ins (job 17): a child
// media source whose period serves a cue sample stream built from input cues (in the media3
// stand-in's cue format, see CueDecoder) is wrapped in SubtitlePrerollMediaSource; the loop
// prepares, selects and seeks its period, sends the delay through handleMessage, enables the
// renderer on the stream and renders from the start to the media's end in steps, with a
// TextOutput that records each CueGroup.
package org.dratedor.player;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.common.text.CueGroup;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class SubtitlePlayer {
    static final long STEP_US = 100_000L;
    static final MediaSource.MediaPeriodId PERIOD = new MediaSource.MediaPeriodId("period");

    private SubtitlePlayer() {}

    /** One input cue; endUs is C.TIME_UNSET for a cue without an end. */
    static final class InputCue {
        final long startUs;
        final long endUs;
        final String text;

        InputCue(long startUs, long endUs, String text) {
            this.startUs = startUs;
            this.endUs = endUs;
            this.text = text;
        }

        /** Parses START_US-END_US:TEXT (an empty end for none; underscores in TEXT are spaces). */
        static InputCue parse(String word) {
            int colon = word.indexOf(':');
            String[] times = word.substring(0, colon).split("-", -1);
            return new InputCue(Long.parseLong(times[0]),
                times[1].isEmpty() ? C.TIME_UNSET : Long.parseLong(times[1]),
                word.substring(colon + 1).replace('_', ' '));
        }
    }

    /** The command: subtitles DELAY_US [merge] START_US-END_US:TEXT... */
    public static void command(String[] words) throws ExoPlaybackException {
        boolean merge = words.length > 2 && words[2].equals("merge");
        List<InputCue> cues = new ArrayList<>();
        for (int i = merge ? 3 : 2; i < words.length; i++) cues.add(InputCue.parse(words[i]));
        if (cues.isEmpty()) throw new IllegalArgumentException("no cues");
        List<String> changes = new ArrayList<>();
        ChildSource child = play(Long.parseLong(words[1]), merge, cues, 0, changes);
        System.out.println("child period asked for position " + child.period.askedUs + " us");
        changes.forEach(System.out::println);
    }

    static Format cues(boolean merge) {
        return new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
            .setCueReplacementBehavior(merge ? Format.CUE_REPLACEMENT_BEHAVIOR_MERGE
                : Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE).build();
    }

    /** Plays from startUs to the media's end; each cue change is added to changes. */
    static ChildSource play(long delayUs, boolean merge, List<InputCue> cues, long startUs,
                            List<String> changes) throws ExoPlaybackException {
        EmbeddedSubtitleRenderer renderer = new EmbeddedSubtitleRenderer(
            group -> changes.add("at " + group.presentationTimeUs + " us: " + group.cues),
            Looper.getMainLooper());
        renderer.handleMessage(EmbeddedSubtitleRenderer.MSG_SET_DELAY, delayUs);
        // The media lasts a second past the last cue time, delayed.
        long lastUs = 0;
        for (InputCue cue : cues) lastUs = Math.max(lastUs, Math.max(cue.startUs, cue.endUs));
        long durationUs = lastUs + Math.max(0, delayUs) + 1_000_000L;
        Format format = cues(merge);
        ChildSource child = new ChildSource(cues, durationUs);
        SubtitlePrerollMediaSource source = new SubtitlePrerollMediaSource(child, renderer);
        MediaPeriod period = source.createPeriod(PERIOD, null, startUs);
        period.prepare(new MediaPeriod.Callback() {
            @Override public void onPrepared(MediaPeriod prepared) {}
            @Override public void onContinueLoadingRequested(MediaPeriod loading) {}
        }, startUs);
        SampleStream[] streams = new SampleStream[1];
        // Tracks are selected right after prepare, with a selection built by hand, whereas
        // ExoPlayer waits for onPrepared and selects from the period's track groups.
        long positionUs = period.selectTracks(new ExoTrackSelection[] {() -> format},
            new boolean[1], streams, new boolean[1], startUs);
        positionUs = period.seekToUs(positionUs);
        renderer.enable(new Format[] {format}, streams[0], positionUs, positionUs, 0, PERIOD);
        // The loop steps by a fixed 100 ms and passes the position as the elapsed real time too,
        // whereas ExoPlayer advances with its clock. The renderer is never started or stopped, and
        // its stream is never marked final; ExoPlayer does both, starting the renderer while
        // playing and marking the stream final for the last period.
        for (long t = positionUs; t <= durationUs && !renderer.isEnded(); t += STEP_US) {
            renderer.render(t, t);
            shadowOf(Looper.getMainLooper()).idle();
        }
        renderer.disable();
        shadowOf(Looper.getMainLooper()).idle();
        source.releasePeriod(period);
        return child;
    }

    /** The child source: one period serving the cues. */
    static final class ChildSource implements MediaSource {
        final List<InputCue> cues;
        final long durationUs;
        ChildPeriod period;

        ChildSource(List<InputCue> cues, long durationUs) {
            this.cues = cues;
            this.durationUs = durationUs;
        }

        @Override
        public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
            period = new ChildPeriod(cues, durationUs);
            period.askedUs = startPositionUs;
            return period;
        }

        @Override
        public void releasePeriod(MediaPeriod mediaPeriod) {
            // Nothing is held beyond the period itself.
        }
    }

    /** A period with one cue track; it records the positions it is asked for. */
    static final class ChildPeriod implements MediaPeriod {
        final List<InputCue> cues;
        final long durationUs;
        long askedUs;
        long selectedUs = C.TIME_UNSET;
        long seekedUs = C.TIME_UNSET;
        long discardedUs = C.TIME_UNSET;
        CueStream stream;

        ChildPeriod(List<InputCue> cues, long durationUs) {
            this.cues = cues;
            this.durationUs = durationUs;
        }

        @Override public void prepare(Callback callback, long positionUs) { callback.onPrepared(this); }
        @Override public void maybeThrowPrepareError() {}
        /**
         * No track groups are listed even though the period serves a cue track; a real period
         * lists the tracks it exposes.
         */
        @Override public TrackGroupArray getTrackGroups() { return TrackGroupArray.EMPTY; }
        @Override public List<StreamKey> getStreamKeys(List<ExoTrackSelection> selections) {
            return Collections.emptyList();
        }

        @Override
        public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            selectedUs = positionUs;
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == null) {
                    streams[i] = null;
                } else if (streams[i] == null || !mayRetainStreamFlags[i]) {
                    stream = new CueStream(cues, durationUs);
                    stream.seek(positionUs);
                    streams[i] = stream;
                    streamResetFlags[i] = true;
                }
            }
            return positionUs;
        }

        @Override
        public long seekToUs(long positionUs) {
            seekedUs = positionUs;
            if (stream != null) stream.seek(positionUs);
            return positionUs;
        }

        @Override public void discardBuffer(long positionUs, boolean toKeyframe) { discardedUs = positionUs; }
        @Override public long readDiscontinuity() { return C.TIME_UNSET; }
        @Override public void setUsesStreamPrerollFlags() {}
        @Override public long getAdjustedSeekPositionUs(long positionUs, SeekParameters parameters) {
            return positionUs;
        }
        /**
         * The period reports everything as buffered and nothing left to load, whereas a real
         * period reports its loading progress.
         */
        @Override public long getBufferedPositionUs() { return C.TIME_END_OF_SOURCE; }
        @Override public long getNextLoadPositionUs() { return C.TIME_END_OF_SOURCE; }
        @Override public boolean continueLoading(LoadingInfo loadingInfo) { return false; }
        @Override public boolean isLoading() { return false; }
        @Override public void reevaluateBuffer(long positionUs) {}
        @Override public long setEndPositionUs(long endPositionUs) { return endPositionUs; }
    }

    /**
     * A cue sample stream: one sample a cue, in start order, from the first cue still showing at
     * the position it was seeked to; then end of stream at the media's duration.
     */
    static final class CueStream implements SampleStream {
        private final List<InputCue> samples;
        private final long durationUs;
        private int next;

        CueStream(List<InputCue> cues, long durationUs) {
            samples = new ArrayList<>(cues);
            samples.sort(Comparator.comparingLong(cue -> cue.startUs));
            this.durationUs = durationUs;
        }

        void seek(long positionUs) {
            next = 0;
            while (next < samples.size() && samples.get(next).endUs != C.TIME_UNSET
                    && samples.get(next).endUs <= positionUs) next++;
        }

        @Override public void maybeThrowError() {}

        /**
         * This stream never reads a format, not even on the first read or with
         * FLAG_REQUIRE_FORMAT, and never reports nothing read; ExoPlayer's sample queues give the
         * format first.
         */
        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            if (next >= samples.size()) {
                buffer.setEndOfStream();
                buffer.timeUs = durationUs;
                return C.RESULT_BUFFER_READ;
            }
            InputCue cue = samples.get(next);
            buffer.timeUs = cue.startUs;
            if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
                // The sample holds the duration in microseconds (empty when unset), a newline and
                // the text, not the Bundle encoding that media3's CueEncoder writes.
                byte[] data = ((cue.endUs == C.TIME_UNSET ? "" : Long.toString(cue.endUs - cue.startUs))
                    + "\n" + cue.text).getBytes(StandardCharsets.UTF_8);
                buffer.ensureSpaceForWrite(data.length);
                buffer.data.put(data);
            }
            if ((readFlags & FLAG_PEEK) == 0) next++;
            return C.RESULT_BUFFER_READ;
        }
    }
}
