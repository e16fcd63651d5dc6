/*
 * Qt host activity that bridges Android window features to native code through a handle given to
 * `setBackBridgeHandle`: back gestures, font scale and playback brightness. `onCreate` first sets
 * `QT_SCALE_FACTOR` from cutout-aware landscape bounds, then builds the redraw gate and size
 * resync helpers. Intents and permission results go to `DownloadService`. `onDestroy` releases the
 * landscape lock, the helpers, the brightness override and the back callback, in that order,
 * before the superclass teardown.
 */
package org.dratedor.platform;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.qtproject.qt.android.bindings.QtActivity;

public final class ColosseumActivity extends QtActivity {

    // Player landscape lock requests, applied on the UI thread.
    private final PlayerOrientationRequest playerOrientation = new PlayerOrientationRequest();
    private QtSurfaceRedrawGate surfaceRedrawGate;
    private QtLayoutSizeResync layoutSizeResync;
    /**
     * Zero means no native bridge; every native call checks it, so none is made after
     * `setBackBridgeHandle(0)` in `onDestroy`.
     */
    private long backBridgeHandle;
    /**
     * The back callback registered on API 33+, or null; kept so it can be unregistered when the
     * handle changes.
     */
    private Object backCallback;
    /**
     * True between the first `beginPlaybackBrightness` and `restorePlaybackBrightness`;
     * `previousWindowBrightness` holds the window value captured at that first call.
     */
    private boolean playbackBrightnessOwned;
    private float previousWindowBrightness;

    /**
     * Only calls `setRequestedOrientation` when `playerOrientation` wants something other than the
     * current request, so repeated calls with the same answer change nothing.
     */
    public void setPlayerLandscape(boolean landscape) {
        int requested = getRequestedOrientation();
        int desired = playerOrientation.update(landscape, requested);
        if (desired != requested) setRequestedOrientation(desired);
    }

    @Override public void onResume() {
        super.onResume();
        // Re-assert the layout-derived window size after resume.
        if (layoutSizeResync != null) layoutSizeResync.onFocusOrResume();
        // Re-lock landscape while the player is still open.
        if (playerOrientation.active()) setPlayerLandscape(true);
    }

    /**
     * The original brightness is saved only on the first call, so a repeat call cannot overwrite
     * it with a value that `setPlaybackBrightness` set.
     */
    public void beginPlaybackBrightness() {
        if (!playbackBrightnessOwned) {
            previousWindowBrightness = getWindow().getAttributes().screenBrightness;
            playbackBrightnessOwned = true;
        }
        float current = getWindow().getAttributes().screenBrightness;
        // A negative window value means the window follows the system setting, so the system level
        // (0 to 255, default 128) is normalised instead; for example 204 gives 0.8.
        if (current < 0f)
            current = Settings.System.getInt(
                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        if (backBridgeHandle != 0) nativePlaybackBrightness(backBridgeHandle, current);
    }

    public void setPlaybackBrightness(float value) {
        if (!playbackBrightnessOwned) beginPlaybackBrightness();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clamped to [0.01, 1], so 0 becomes 0.01 and 1.4 becomes 1; a negative value would hand
        // control back to the system setting.
        params.screenBrightness = Math.max(0.01f, Math.min(1f, value));
        getWindow().setAttributes(params);
    }

    /**
     * Does nothing unless owned; the restored value may be negative, returning control to the
     * system brightness.
     */
    public void restorePlaybackBrightness() {
        if (!playbackBrightnessOwned) return;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = previousWindowBrightness;
        getWindow().setAttributes(params);
        playbackBrightnessOwned = false;
    }

    /**
     * A nonzero handle gets the current font scale at once. Below API 33 only the handle is
     * stored. On 33+ the old callback is unregistered before a new one is registered, so at most
     * one is active, and handle 0 leaves none.
     */
    public void setBackBridgeHandle(long handle) {
        if (surfaceRedrawGate != null) surfaceRedrawGate.setBridgeHandle(handle);
        if (handle != 0)
            nativeFontScale(handle, getResources().getConfiguration().fontScale);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            backBridgeHandle = handle;
            return;
        }
        if (backCallback != null) BackApi33.remove(this, backCallback);
        backCallback = null;
        backBridgeHandle = handle;
        if (handle != 0) backCallback = BackApi33.install(this);
    }

    private static native void nativeBackGesture(long handle, int phase, float progress,
                                                 int edge);
    private static native void nativeFontScale(long handle, float fontScale);
    private static native void nativePlaybackBrightness(long handle, float brightness);

    /**
     * Phases are 0 started, 1 progressed, 2 cancelled and 3 invoked, as sent by the back callbacks
     * below.
     */
    private void sendBack(int phase, float progress, int edge) {
        if (backBridgeHandle != 0)
            nativeBackGesture(backBridgeHandle, phase, progress, edge);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Runs before `super.onCreate`, so the scale variables are already in the process
        // environment when `QtActivity` starts Qt.
        configureDesktopScale();
        super.onCreate(savedInstanceState);
        surfaceRedrawGate = new QtSurfaceRedrawGate(this);
        layoutSizeResync = new QtLayoutSizeResync(this);
        DownloadService.handleIntent(getIntent());
    }

    private void configureDesktopScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Layout is drawable width, drawable height, window width, window height; before API 30
        // both pairs come from the display metrics.
        int[] geometry;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            geometry = DesktopBoundsApi30.read(this);
        } else {
            geometry = new int[] {
                metrics.widthPixels, metrics.heightPixels,
                metrics.widthPixels, metrics.heightPixels,
            };
        }
        // Orientation is normalised: a portrait 1080x2340 becomes a 2340x1080 landscape reference.
        int landscapeWidth = Math.max(geometry[0], geometry[1]);
        int landscapeHeight = Math.min(geometry[0], geometry[1]);
        // Example at density 2.75: min(2340/2816, 1080/1760) = 0.6136, which is below 1, so the
        // default zoom is 1.5 and the scale is about 0.92.
        float baseline = DesktopPresentationScale.forBounds(
                landscapeWidth, landscapeHeight, metrics.density);
        float defaultMultiplier = DesktopPresentationScale.defaultVisualZoom(baseline);
        // A launch extra may select another multiplier within fixed bounds.
        Intent launch = getIntent();
        float multiplier = defaultMultiplier;
        if (launch != null) {
            float requested = launch.getFloatExtra(
                    "colosseum_visual_zoom", defaultMultiplier);
            // Only finite values within [0.9, 1.6] are taken; for example 2.0 or NaN keep the
            // default.
            if (Float.isFinite(requested) && requested >= 0.9f && requested <= 1.6f)
                multiplier = requested;
        }
        float scale = baseline * multiplier;
        // A failure aborts creation rather than letting Qt start without the computed scale.
        try {
            Os.setenv("QT_SCALE_FACTOR", Float.toString(scale), true);
            Os.setenv("QT_ANDROID_NO_FULLSCREEN_KEYBOARD", "1", true);
        } catch (ErrnoException error) {
            throw new IllegalStateException(
                    "Could not establish the desktop presentation scale", error);
        }
        Log.i("ColosseumPresentation",
                "startup window=" + geometry[2] + "x" + geometry[3]
                + " drawable=" + geometry[0] + "x" + geometry[1]
                + " landscape-reference=" + landscapeWidth + "x" + landscapeHeight
                + " density=" + metrics.density
                + " baselineScale=" + baseline
                + " visualZoom=" + multiplier
                + " scale=" + scale
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? " cutout-aware" : " legacy-app-metrics; verify cutout geometry"));
    }

    /**
     * Returns the IME's top edge measured from the top of the window bounds, or -1 below API 30,
     * when insets are missing, the IME is hidden or its inset is zero. Example: a window height of
     * 2340 and an inset of 900 give 1440.
     */
    public int dockedKeyboardTop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return -1;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        int ime = WindowInsets.Type.ime();
        if (insets == null || !insets.isVisible(ime)) return -1;
        int bottom = insets.getInsets(ime).bottom;
        if (bottom <= 0) return -1;
        return getWindowManager().getCurrentWindowMetrics().getBounds().height() - bottom;
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps `getIntent` returning the latest intent.
        setIntent(intent);
        DownloadService.handleIntent(intent);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Font scale changes reach native code only while a bridge handle is set.
        if (backBridgeHandle != 0)
            nativeFontScale(backBridgeHandle, config.fontScale);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        DownloadService.permissionResult(code, results);
    }

    @Override public void onDestroy() {
        setPlayerLandscape(false);   // release any locked landscape on teardown
        // Drop the native links before the Activity disappears.
        if (surfaceRedrawGate != null) surfaceRedrawGate.dispose();
        if (layoutSizeResync != null) layoutSizeResync.dispose();
        restorePlaybackBrightness();
        setBackBridgeHandle(0);
        super.onDestroy();
    }

    /**
     * Gaining focus re-syncs the layout size, just as `onResume` does.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && layoutSizeResync != null) layoutSizeResync.onFocusOrResume();
    }

    /**
     * Frame ids reported by native code are passed to the redraw gate.
     */
    public void onSurfaceRedrawComplete(long frameId) {
        if (surfaceRedrawGate != null) surfaceRedrawGate.framePresented(frameId);
    }

    /**
     * API 33+ back-dispatch bridge; on API 34+ it also forwards predictive-back
     * progress.
     */
    private static class BackApi33 {
        /**
         * API 34+ gets a callback that reports swipe progress; on API 33 only the final invoke is
         * sent, as phase 3 with progress 1.
         */
        static Object install(ColosseumActivity activity) {
            OnBackInvokedCallback callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                callback = BackApi34.create(activity);
            } else {
                callback = () -> activity.sendBack(3, 1.0f, 0);
            }
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        /**
         * The cast is valid because `backCallback` only ever holds what `install` returned.
         */
        static void remove(ColosseumActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }

    /**
     * Maps each predictive-back event to a phase; cancel and invoke carry no swipe edge and send
     * 0.
     */
    private static class BackApi34 {
        static OnBackInvokedCallback create(ColosseumActivity activity) {
            return new OnBackAnimationCallback() {
                @Override public void onBackStarted(BackEvent event) {
                    activity.sendBack(0, event.getProgress(), event.getSwipeEdge());
                }
                @Override public void onBackProgressed(BackEvent event) {
                    activity.sendBack(1, event.getProgress(), event.getSwipeEdge());
                }
                @Override public void onBackCancelled() {
                    activity.sendBack(2, 0f, 0);
                }
                @Override public void onBackInvoked() {
                    activity.sendBack(3, 1f, 0);
                }
            };
        }
    }

    private static final class DesktopBoundsApi30 {
        static int[] read(ColosseumActivity activity) {
            int[] geometry = new int[4];
            // Drawable size excludes display cutouts; the last two entries are the full window.
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect windowBounds = metrics.getBounds();
            Insets cutouts = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout());
            // The cutout insets are subtracted from the window size and floored at 0, so oversized
            // insets cannot yield a negative size.
            geometry[0] = Math.max(0, windowBounds.width()
                    - cutouts.left - cutouts.right);
            geometry[1] = Math.max(0, windowBounds.height()
                    - cutouts.top - cutouts.bottom);
            geometry[2] = windowBounds.width();
            geometry[3] = windowBounds.height();
            return geometry;
        }
    }
}
