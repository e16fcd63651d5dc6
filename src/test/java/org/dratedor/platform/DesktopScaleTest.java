/*
 * Checks DesktopPresentationScale and the line it logs at launch: a base scale that fits the
 * screen into a landscape reference, multiplied by a visual zoom from the launch extra. Each
 * launch must log exactly one presentation line.
 */
package org.dratedor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import nativehost.NativeHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-xhdpi")
public class DesktopScaleTest {
    private static String launchLine(Float zoom) {
        ShadowLog.clear();
        NativeHost.launch(zoom);
        List<String> lines = ShadowLog.getLogsForTag("ColosseumPresentation").stream()
            .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(1, lines.size());
        return lines.get(0);
    }

    @Test
    public void launchScalesTheLandscapeReferenceByTheZoomExtra() {
        // 1600x720 px at density 2: min(1600/2048, 720/1280) = 0.5625, stepped one float down.
        String line = launchLine(1.2f);
        // The 1.2 zoom is used as given: 0.56249994 × 1.2 rounds to 0.67499995 in float.
        assertTrue(line, line.contains("landscape-reference=1600x720 density=2.0"
            + " baselineScale=0.56249994 visualZoom=1.2 scale=0.67499995"));
    }

    /**
     * Zooms that are out of range, infinite, NaN or missing fall back to 1.5, giving 0.56249994 ×
     * 1.5 = 0.8437499.
     */
    @Test
    public void unusableZoomExtrasKeepTheDefaultZoom() {
        for (Float zoom : new Float[] {Float.NaN, 1.7f, 0.8f, Float.POSITIVE_INFINITY, null}) {
            String line = launchLine(zoom);
            assertTrue(zoom + ": " + line, line.contains("visualZoom=1.5 scale=0.8437499"));
        }
    }

    /**
     * A zero or negative side, or a zero, NaN or infinite density, yields 1 instead of a ratio.
     */
    @Test
    public void unusableBoundsOrDensityGiveScaleOne() {
        assertEquals(1f, DesktopPresentationScale.forBounds(0, 1080, 2f), 0f);
        assertEquals(1f, DesktopPresentationScale.forBounds(2300, -1, 2f), 0f);
        assertEquals(1f, DesktopPresentationScale.forBounds(2300, 1080, 0f), 0f);
        assertEquals(1f, DesktopPresentationScale.forBounds(2300, 1080, Float.NaN), 0f);
        assertEquals(1f, DesktopPresentationScale.forBounds(2300, 1080, Float.POSITIVE_INFINITY), 0f);
    }

    /**
     * Layouts at or beyond the reference are capped at 1. For 1080 px at density 2.75 the height
     * ratio is 1080 / (640 × 2.75) ≈ 0.6136, and the scale must be the float just below it.
     */
    @Test
    public void largeLayoutsStayAtOneAndSmallerOnesLieStrictlyBelowTheRatio() {
        assertEquals(1f, DesktopPresentationScale.forBounds(2048, 1280, 2f), 0f);
        assertEquals(1f, DesktopPresentationScale.forBounds(4000, 3000, 1f), 0f);
        float scale = DesktopPresentationScale.forBounds(2300, 1080, 2.75f);
        double exact = 1080 / (640.0 * 2.75);
        assertTrue(scale < exact);
        assertEquals(Math.nextUp(scale), (float) exact, 0f);
    }

    /**
     * The 1.5 default applies only while the base scale is below 1.
     */
    @Test
    public void defaultZoomIsOneAndAHalfOnlyBelowFullSize() {
        assertEquals(1.5f, DesktopPresentationScale.defaultVisualZoom(0.99f), 0f);
        assertEquals(1f, DesktopPresentationScale.defaultVisualZoom(1f), 0f);
    }
}
