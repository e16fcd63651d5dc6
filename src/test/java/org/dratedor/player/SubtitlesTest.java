/*
 * Tests subtitle timing and output. SubtitlePlayer.play runs "start-end:text" cues under a delay
 * and a start position, recording each change as "at T us: [cues]". EmbeddedSubtitleRenderer posts
 * CueGroups to the main looper, where groups collects them. SubtitlePrerollMediaSource shifts a
 * child period's positions back by the delay while a cue track is selected.
 */
package org.dratedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.dratedor.player.SubtitlePlayer.ChildSource;
import org.dratedor.player.SubtitlePlayer.InputCue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /**
     * Filled on the main looper, so a test must idle the looper before reading it.
     */
    private final List<CueGroup> groups = new ArrayList<>();
    private final EmbeddedSubtitleRenderer renderer =
        new EmbeddedSubtitleRenderer(groups::add, Looper.getMainLooper());

    private static List<InputCue> cues(String... words) {
        List<InputCue> cues = new ArrayList<>();
        // Each word is parsed as start-end:text in microseconds; an empty end, as in "1000-:1",
        // leaves the cue open.
        for (String word : words) cues.add(InputCue.parse(word));
        return cues;
    }

    private static List<String> play(long delayUs, boolean merge, long startUs, String... words)
            throws Exception {
        List<String> changes = new ArrayList<>();
        SubtitlePlayer.play(delayUs, merge, cues(words), startUs, changes);
        // Drops the first and last recorded changes, the "at 0 us: []" entries seen at both ends
        // in the first test.
        return changes.subList(1, changes.size() - 1);
    }

    private String render(long positionUs) throws Exception {
        renderer.render(positionUs, positionUs);
        // Idling delivers the CueGroup posted by render before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return groups.get(groups.size() - 1).cues.toString();
    }

    @Test
    public void cuesAppearAtTheDelayedTimesAndTheChildStartsAtThePreRoll() throws Exception {
        List<String> changes = new ArrayList<>();
        ChildSource child = SubtitlePlayer.play(2_000_000, false,
            cues("500000-1000000:Gone", "4000000-6000000:Hi"), 5_000_000, changes);
        // The child is asked for and seeked to 5_000_000 − 2_000_000 = 3_000_000 us, so cues due
        // within the delay are already read. "Hi" at 4–6 s shows at 6–8 s. "Gone" would show at
        // 2.5–3 s, before the start, and never appears.
        assertEquals(3_000_000, child.period.askedUs);
        assertEquals(3_000_000, child.period.seekedUs);
        assertEquals(Arrays.asList("at 0 us: []", "at 6000000 us: [Hi]", "at 8000000 us: []",
            "at 0 us: []"), changes);
    }

    @Test
    public void replaceShowsTheLatestStartedGroupAndMergeCombinesActiveOnes() throws Exception {
        String[] overlapping = {"0-3000000:A", "1000000-2000000:B"};
        // Replace mode shows only the latest started cue, so B hides A at 1 s and the output is
        // empty at 2 s although A runs to 3 s. Merge mode shows [A, B] until 2 s and then A alone
        // until 3 s.
        assertEquals(Arrays.asList("at 0 us: [A]", "at 1000000 us: [B]", "at 2000000 us: []"),
            play(0, false, 0, overlapping));
        assertEquals(Arrays.asList("at 0 us: [A]", "at 1000000 us: [A, B]", "at 2000000 us: [A]",
            "at 3000000 us: []"), play(0, true, 0, overlapping));
        // Two identical cues in merge mode show once.
        assertEquals(Arrays.asList("at 0 us: [A]", "at 2000000 us: []"),
            play(0, true, 0, "0-2000000:A", "0-2000000:A"));
    }

    @Test
    public void theCacheDropsTheGroupFarthestFromThePosition() throws Exception {
        // Builds 513 open-ended cues, cue i starting at i × 1000 us.
        String[] words = new String[513];
        for (int i = 0; i < words.length; i++) words[i] = (i * 1000) + "-:" + i;
        SubtitlePlayer.CueStream stream = new SubtitlePlayer.CueStream(cues(words), 10_000_000);
        renderer.enable(new Format[] {SubtitlePlayer.cues(false)}, stream, 0, 0, 0, SubtitlePlayer.PERIOD);
        // After rendering at 0 until every cue is read, the test expects cue 512 (start 512_000
        // us), the one farthest from position 0, to have been dropped. At 600_000 us the latest
        // started cue left is then 511.
        for (int i = 0; i < words.length; i++) render(0);
        assertEquals("[511]", render(600_000));
    }

    @Test
    public void outputEndsAfterTheLastChangeUntilTheDelayChanges() throws Exception {
        SubtitlePlayer.CueStream stream = new SubtitlePlayer.CueStream(cues("0-1000000:A"), 5_000_000);
        renderer.enable(new Format[] {SubtitlePlayer.cues(false)}, stream, 0, 0, 0, SubtitlePlayer.PERIOD);
        render(0);
        render(0);
        // Output ends only after the last change: the empty group at 1 s, when A ends.
        assertFalse(renderer.isEnded());
        assertEquals("[]", render(1_000_000));
        assertTrue(renderer.isEnded());
        // A new delay moves every cue time, so output is open again.
        renderer.handleMessage(EmbeddedSubtitleRenderer.MSG_SET_DELAY, 500_000L);
        assertFalse(renderer.isEnded());
    }

    @Test
    public void supportsOnlyClearCueSamples() {
        Format.Builder cues = new Format.Builder().setSampleMimeType("application/x-media3-cues");
        // Only the cue MIME type without encryption is handled; a crypto type gives DRM
        // unsupported, another text type gives subtype unsupported and video gives type
        // unsupported.
        assertEquals(RendererCapabilities.create(C.FORMAT_HANDLED), renderer.supportsFormat(cues.build()));
        assertEquals(RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM),
            renderer.supportsFormat(cues.setCryptoType(1).build()));
        assertEquals(RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE),
            renderer.supportsFormat(new Format.Builder().setSampleMimeType("text/vtt").build()));
        assertEquals(RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE),
            renderer.supportsFormat(new Format.Builder().setSampleMimeType("video/avc").build()));
    }

    @Test
    public void preRollShiftsOnlyNewCueSelectionsAndWhileCuesAreSelected() throws Exception {
        renderer.handleMessage(EmbeddedSubtitleRenderer.MSG_SET_DELAY, 2_000_000L);
        ChildSource child = new ChildSource(cues("0-1000000:A"), 9_000_000);
        MediaPeriod period = new SubtitlePrerollMediaSource(child, renderer)
            .createPeriod(SubtitlePlayer.PERIOD, null, 5_000_000);
        ExoTrackSelection[] cueTrack = {() -> SubtitlePlayer.cues(false)};
        SampleStream[] streams = new SampleStream[1];
        // The child is selected at 5 s − 2 s = 3 s, while the returned position stays in the outer
        // timeline at 5 s.
        assertEquals(5_000_000, period.selectTracks(cueTrack, new boolean[] {true}, streams, new boolean[1], 5_000_000));
        assertEquals(3_000_000, child.period.selectedUs);
        // The stream from the first call is still in streams, so this selection is not new and 6 s
        // passes to the child unshifted.
        assertEquals(6_000_000, period.selectTracks(cueTrack, new boolean[] {true}, streams, new boolean[1], 6_000_000));
        assertEquals(6_000_000, child.period.selectedUs);
        period.seekToUs(5_000_000);
        period.discardBuffer(5_000_000, false);
        // While the cue track is selected, seek and discard are shifted by the delay too: 5 s
        // becomes 3 s.
        assertEquals(3_000_000, child.period.seekedUs);
        assertEquals(3_000_000, child.period.discardedUs);
        // Clearing the selection stops the shift, so 4 s reaches the child unchanged.
        period.selectTracks(new ExoTrackSelection[1], new boolean[1], new SampleStream[1], new boolean[1], 5_000_000);
        period.seekToUs(4_000_000);
        period.discardBuffer(4_000_000, false);
        assertEquals(4_000_000, child.period.seekedUs);
        assertEquals(4_000_000, child.period.discardedUs);
    }
}
