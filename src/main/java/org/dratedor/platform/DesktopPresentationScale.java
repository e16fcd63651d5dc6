package org.dratedor.platform;

/** Landscape-referenced desktop scale with a default visual zoom. */
public final class DesktopPresentationScale {
    private DesktopPresentationScale() {}

    /** Return 1.0 or the largest float below 1.0 that fits the cutout-aware bounds. */
    public static float forBounds(int drawableWidthPx, int drawableHeightPx, float density) {
        // Unusable bounds or density leave the scale at 1.
        if (drawableWidthPx <= 0
                || drawableHeightPx <= 0
                || !Float.isFinite(density)
                || density <= 0f) {
            return 1f;
        }
        // The reference layout is 1024x640 dp. For example, 2300x1080 px at density 2.75 gives
        // min(0.817, 0.614) = 0.614.
        double snapshotScale = Math.min(
                drawableWidthPx / (1024.0d * density),
                drawableHeightPx / (640.0d * density));
        if (snapshotScale >= 1.0d) return 1f;
        // Stepping down one float after the cast leaves the result strictly below the exact ratio,
        // even when the cast rounded up.
        return Math.nextDown((float) snapshotScale);
    }

    /** Scaled-down layouts start at a 1.5 zoom; full-size layouts at 1.0. */
    public static float defaultVisualZoom(float baselineScale) {
        return baselineScale >= 1f ? 1f : 1.5f;
    }
}
