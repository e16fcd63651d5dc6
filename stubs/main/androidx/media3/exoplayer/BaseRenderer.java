// Stand-in for androidx.media3 (not served here): only the members this app calls.
// The renderer's lifecycle as the player drives it: enable (a stream, then a position reset),
// replaceStream, resetPosition and disable call the matching on* hooks. readSource reads the
// current stream, shifts sample times by the stream offset, and takes the stream's end position
// (in stream time) from the timestamp of its end-of-stream buffer.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

import java.io.IOException;

public abstract class BaseRenderer implements RendererCapabilities {
    private final int trackType;
    private SampleStream stream;
    private long streamOffsetUs;
    private long streamEndPositionUs = C.TIME_UNSET;

    protected BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    public final int getTrackType() {
        return trackType;
    }

    public abstract String getName();

    public abstract boolean isEnded();

    public abstract boolean isReady();

    public abstract void render(long positionUs, long elapsedRealtimeUs)
            throws ExoPlaybackException;

    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    /**
     * Unlike media3, this enable has no onEnabled hook, no joining flag and no renderer
     * configuration: it only swaps in the stream, then resets the position with joining always
     * false.
     */
    public final void enable(Format[] formats, SampleStream stream, long positionUs,
            long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId)
            throws ExoPlaybackException {
        replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId);
        resetPosition(positionUs);
    }

    public final void replaceStream(Format[] formats, SampleStream stream, long startPositionUs,
            long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        this.stream = stream;
        streamOffsetUs = offsetUs;
        streamEndPositionUs = C.TIME_UNSET;
        onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    public final void resetPosition(long positionUs) throws ExoPlaybackException {
        onPositionReset(positionUs, false, true);
    }

    public final void disable() {
        stream = null;
        streamEndPositionUs = C.TIME_UNSET;
        onDisabled();
    }

    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
    }

    protected void onPositionReset(long positionUs, boolean joining,
            boolean sampleStreamIsResetToKeyFrame) throws ExoPlaybackException {
    }

    protected void onDisabled() {
    }

    protected final long getStreamOffsetUs() {
        return streamOffsetUs;
    }

    protected final long getStreamEndPositionUs() {
        return streamEndPositionUs;
    }

    public final void maybeThrowStreamError() throws IOException {
        if (stream != null) stream.maybeThrowError();
    }

    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer,
            int readFlags) {
        if (stream == null) return C.RESULT_NOTHING_READ;
        int result = stream.readData(formatHolder, buffer, readFlags);
        if (result == C.RESULT_BUFFER_READ) {
            // Unlike media3, an end-of-stream buffer always comes back as RESULT_BUFFER_READ with
            // its timestamp kept as the stream end, whereas media3 reports it as
            // RESULT_NOTHING_READ unless the current stream has been marked final.
            if (buffer.isEndOfStream()) streamEndPositionUs = buffer.timeUs;
            else buffer.timeUs += streamOffsetUs;
        }
        return result;
    }
}
