/*
 * Renders embedded Media3 cue samples as timed subtitles, with a delay that can be changed while
 * playing. Each render call reads at most one sample up to one second ahead of the delayed
 * position, decodes it and inserts it into a timeline sorted by start time and capped in size. It
 * then looks up the cues active at the position minus the delay and posts them to the output
 * looper when they differ from the last list sent. Stream changes, seeks and disabling clear the
 * pending posts and publish an empty cue list; stream changes and disabling also drop the
 * timeline.
 */
package org.dratedor.player;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.extractor.text.CueDecoder;
import androidx.media3.extractor.text.CuesWithTiming;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders subtitle samples delivered by ExoPlayer.
 *
 * <p>The renderer keeps a timestamped cue cache and looks up the cues for the
 * playback position ExoPlayer exposes, shifted by the configured delay.
 */
final class EmbeddedSubtitleRenderer extends BaseRenderer {
  /** How far ahead of the playback position samples are read. */
  private static final long LOOK_AHEAD_US = 1_000_000L;

  /** Upper bound on retained cue groups. */
  private static final int MAX_CACHED_GROUPS = 512;

  /** Private player-thread message communicating subtitle presentation delay in microseconds. */
  static final int MSG_SET_DELAY = 10_000;

  private final CueDecoder decoder = new CueDecoder();
  private final FormatHolder formatHolder = new FormatHolder();
  private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
  /**
   * Sorted by startTimeUs ascending; groups with equal starts stay in arrival order.
   */
  private final ArrayList<CuesWithTiming> timeline = new ArrayList<>();
  private final TextOutput output;
  private final Handler outputHandler;

  /**
   * When true, every active group contributes cues; when false, only the latest-started group at
   * the position counts.
   */
  private boolean merge;
  /**
   * Set once an end-of-stream sample is read and cleared by resetOutput; while set, no more
   * samples are read.
   */
  private boolean inputEnded;
  private boolean outputEnded;
  /**
   * A positive delay shows cues later, because lookups use positionUs - delayUs.
   */
  private long delayUs;
  /**
   * The last published list, compared with equals so that an unchanged list is not posted again.
   */
  private List<Cue> shown = Collections.emptyList();

  EmbeddedSubtitleRenderer(TextOutput output, Looper outputLooper) {
    super(C.TRACK_TYPE_TEXT);
    this.output = output;
    outputHandler = new Handler(outputLooper);
  }

  @Override
  public String getName() {
    return "ColosseumEmbeddedSubtitles";
  }

  @Override
  public int supportsFormat(Format format) {
    if (MimeTypes.APPLICATION_MEDIA3_CUES.equals(format.sampleMimeType)) {
      return RendererCapabilities.create(format.cryptoType == C.CRYPTO_TYPE_NONE
              ? C.FORMAT_HANDLED
              : C.FORMAT_UNSUPPORTED_DRM);
    }
    return RendererCapabilities.create(MimeTypes.isText(format.sampleMimeType)
            ? C.FORMAT_UNSUPPORTED_SUBTYPE
            : C.FORMAT_UNSUPPORTED_TYPE);
  }

  @Override
  public void handleMessage(int message, Object value) throws ExoPlaybackException {
    if (message == MSG_SET_DELAY) {
      // The value must be a Long. Clearing outputEnded keeps the renderer from staying ended after
      // a delay change that may bring cues back into range.
      delayUs = ((Long) value).longValue();
      outputEnded = false;
      return;
    }
    super.handleMessage(message, value);
  }

  /**
   * Gives how far back reading must start for a delay. For example, position 10,000,000 with delay
   * 2,000,000 gives 8,000,000. A negative delay counts as zero, the result is clamped at zero, and
   * negative positions pass through unchanged.
   */
  long prerollStartUs(long playbackPositionUs) {
    if (playbackPositionUs < 0) {
      return playbackPositionUs;
    }
    return Math.max(0L, playbackPositionUs - Math.max(0L, delayUs));
  }

  @Override
  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
    merge = formats[0].cueReplacementBehavior == Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    timeline.clear();
    resetOutput();
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyFrame) {
    resetOutput();
  }

  @Override
  protected void onDisabled() {
    timeline.clear();
    resetOutput();
  }

  private void resetOutput() {
    inputEnded = false;
    outputEnded = false;
    // Drops cue posts still queued, so stale cues can't reach the output after the empty list.
    outputHandler.removeCallbacksAndMessages(null);
    publish(Collections.emptyList(), 0L);
  }

  @Override
  public boolean isEnded() {
    return outputEnded;
  }

  @Override
  public boolean isReady() {
    // Readiness depends only on whether the stream has reported an error, not on whether cues are
    // buffered.
    try {
      maybeThrowStreamError();
      return true;
    } catch (IOException ignored) {
      return false;
    }
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    long playbackPositionUs = (long) ((double) positionUs - delayUs);
    long base = Math.max(positionUs, playbackPositionUs);
    // Clamping before adding keeps the sum at or below Long.MAX_VALUE, so a huge base can't
    // overflow.
    long targetUs = Math.min(Long.MAX_VALUE - LOOK_AHEAD_US, base) + LOOK_AHEAD_US;
    if (!inputEnded) {
      readCueAtOrBefore(targetUs, playbackPositionUs);
    }

    List<Cue> current = cuesAt(playbackPositionUs);
    if (!shown.equals(current)) {
      long offsetUs = getStreamOffsetUs();
      // Converts the renderer position to a position relative to the stream start, never below
      // zero.
      long subtitleOffsetUs = Math.max(0L, positionUs - offsetUs);
      publish(current, subtitleOffsetUs);
    }

    long streamEndUs = getStreamEndPositionUs();
    // Ends only after input ends, and then only when nothing is cached, the stream end has passed,
    // or no group still starts or ends after the delayed position.
    outputEnded = inputEnded && (timeline.isEmpty()
            || (streamEndUs != C.TIME_UNSET && positionUs - getStreamOffsetUs() >= streamEndUs)
            || noMoreChanges(playbackPositionUs));
  }

  /**
   * Reads at most one sample, and only if it starts at or before {@code targetUs}.
   *
   * <p>Decoded cues are inserted into the timeline in start-time order; exact
   * duplicates are skipped and the cache is trimmed at the end farther from
   * {@code activeUs}.
   */
  private void readCueAtOrBefore(long targetUs, long activeUs) {
    buffer.clear();
    // Peeking without sample data checks the timestamp without consuming the sample. A sample
    // later than targetUs stays in the stream, while end-of-stream always passes on to the real
    // read.
    @SampleStream.ReadDataResult int peeked =
            readSource(formatHolder, buffer, SampleStream.FLAG_PEEK | SampleStream.FLAG_OMIT_SAMPLE_DATA);
    if (peeked != C.RESULT_BUFFER_READ
            || (!buffer.isEndOfStream() && buffer.timeUs > targetUs)) {
      return;
    }

    buffer.clear();
    @SampleStream.ReadDataResult int read = readSource(formatHolder, buffer, 0);
    if (read != C.RESULT_BUFFER_READ) {
      return;
    }
    if (buffer.isEndOfStream()) {
      inputEnded = true;
      return;
    }

    // Flipping sets the limit to the bytes written, so data.limit() below is the sample length.
    buffer.flip();
    ByteBuffer data = buffer.data;
    if (data == null) {
      return;
    }

    CuesWithTiming decodedCues =
            decoder.decode(
                    buffer.timeUs,
                    data.array(),
                    data.arrayOffset(),
                    data.limit());
    // Cues without text, such as bitmap cues, are dropped.
    List<Cue> textCues = new ArrayList<>();
    for (Cue cue : decodedCues.cues) {
      if (cue.text != null) {
        textCues.add(cue);
      }
    }
    CuesWithTiming cuesWithTiming =
            new CuesWithTiming(
                    textCues,
                    decodedCues.startTimeUs,
                    decodedCues.durationUs);
    // Walks back from the end to insert after every group starting at or before the new one. For
    // example, starts [1s, 3s, 5s] with a new 3s group insert at index 2.
    int insert = timeline.size();
    while (insert > 0 && timeline.get(insert - 1).startTimeUs > cuesWithTiming.startTimeUs) {
      insert--;
    }
    // Only groups with the same start can be exact duplicates, for example a sample read again
    // after a seek. A duplicate has equal end and cues and is skipped.
    for (int i = insert - 1; i >= 0 && timeline.get(i).startTimeUs == cuesWithTiming.startTimeUs; i--) {
      CuesWithTiming existing = timeline.get(i);
      if (existing.endTimeUs == cuesWithTiming.endTimeUs && existing.cues.equals(cuesWithTiming.cues)) {
        return;
      }
    }
    timeline.add(insert, cuesWithTiming);
    // Removes whichever end starts farther from activeUs. With activeUs at 5s, a first start of 0s
    // and a last start of 400s, the distances are 5s and 395s, so the last group goes.
    if (timeline.size() > MAX_CACHED_GROUPS) {
      int lastIndex = timeline.size() - 1;
      double first = Math.abs((double) activeUs - timeline.get(0).startTimeUs);
      double last = Math.abs((double) activeUs - timeline.get(lastIndex).startTimeUs);
      timeline.remove(first > last ? 0 : lastIndex);
    }
  }

  private List<Cue> cuesAt(long positionUs) {
    List<Cue> result = Collections.emptyList();
    // Scans newest-first. Without merging, the latest group starting at or before the position
    // decides alone, so once it has ended the result is empty even if an earlier group is still
    // open.
    for (int i = timeline.size() - 1; i >= 0; i--) {
      CuesWithTiming group = timeline.get(i);
      if (group.startTimeUs <= positionUs) {
        boolean active = group.endTimeUs == C.TIME_UNSET || positionUs < group.endTimeUs;
        if (!merge) {
          return active ? group.cues : Collections.emptyList();
        }
        if (active && !group.cues.isEmpty()) {
          if (result.isEmpty()) {
            result = new ArrayList<>();
          }
          // Inserting at the front keeps the merged cues in start-time order despite the reverse
          // scan.
          result.addAll(0, group.cues);
        }
      }
    }
    return result;
  }

  private boolean noMoreChanges(long positionUs) {
    // A group with no end time counts as settled once it has started, because it can't change
    // again.
    for (CuesWithTiming group : timeline) {
      if (group.startTimeUs > positionUs
              || (group.endTimeUs != C.TIME_UNSET && group.endTimeUs > positionUs)) {
        return false;
      }
    }
    return true;
  }

  private void publish(List<Cue> cues, long subtitleOffsetUs) {
    // shown is updated on the player thread at once, while the output sees the cues only when the
    // posted task runs.
    shown = cues;
    CueGroup cueGroup = new CueGroup(cues, subtitleOffsetUs);
    outputHandler.post(() -> output.onCues(cueGroup));
  }
}
