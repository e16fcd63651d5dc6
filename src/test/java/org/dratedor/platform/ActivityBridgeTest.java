/*
 * Exercises how ColosseumActivity passes platform events to native code through the handle given
 * to setBackBridgeHandle, with each native call recorded as text by NativeCalls. A zero handle
 * detaches the bridge, after which nothing reaches native and a new back callback is made. Covered
 * are the player orientation lock, playback brightness, back gestures and font scale, and the
 * docked keyboard top. Also covered are redraws that hold a completion until native presents a
 * frame, and resending the root size after rotation.
 */
package org.dratedor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.window.OnBackInvokedCallback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nativehost.ActivityCommands;
import nativehost.NativeCalls;
import nativehost.NativeHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityBridgeTest {
    private ActivityController<ColosseumActivity> controller;
    private ColosseumActivity activity;
    /**
     * Completions in the order they were released, each named by the size it was requested for.
     */
    private final List<String> completions = new ArrayList<>();

    @Before
    public void launch() {
        NativeCalls.clear();
        controller = NativeHost.launch(null);
        activity = controller.get();
    }

    private void redraw(int width, int height) {
        ActivityCommands.requestRedraw(activity, width, height,
            () -> completions.add(width + "x" + height));
    }

    /**
     * The lock holds through pause and resume, overriding the portrait request made meanwhile. On
     * destroy the orientation returns to what it was before the lock.
     */
    @Test
    public void playerLandscapeLocksRelocksOnResumeAndReleasesOnDestroy() {
        activity.setPlayerLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        controller.pause().stop().destroy();
        // The portrait request made during playback is dropped.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /**
     * update takes the player state and the current orientation and returns the orientation to
     * request. The baseline is saved only on the first active call, so portrait survives the later
     * reverse portrait and is what the inactive call returns.
     */
    @Test
    public void orientationRequestKeepsTheBaselineSavedWhenThePlayerOpened() {
        PlayerOrientationRequest request = new PlayerOrientationRequest();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            request.update(false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        request.update(true, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        request.update(true, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            request.update(false, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
        assertEquals(false, request.active());
    }

    /**
     * Nothing is reported until a handle is set. The system value 51 on its 0 to 255 scale is
     * reported as 51 / 255 = 0.2. Overrides are clamped to 0.01 through 1, so 1.4 becomes 1 and 0
     * becomes 0.01, and restore brings back -1, meaning no override.
     */
    @Test
    public void playbackBrightnessReportsClampsAndRestores() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        activity.beginPlaybackBrightness();
        assertEquals(Arrays.asList(), NativeCalls.all());
        activity.setBackBridgeHandle(7);
        NativeCalls.clear();
        activity.beginPlaybackBrightness();
        assertEquals(Arrays.asList("nativePlaybackBrightness(7, 0.2)"), NativeCalls.all());
        activity.setPlaybackBrightness(1.4f);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.setPlaybackBrightness(0f);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // A second begin reports the override but keeps the saved "no override".
        activity.beginPlaybackBrightness();
        assertEquals("nativePlaybackBrightness(7, 0.01)", NativeCalls.all().get(1));
        activity.restorePlaybackBrightness();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.restorePlaybackBrightness();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /**
     * Setting the handle first sends the current font scale, 1.0. The back phases arrive as 0 to 3
     * with their progress, invoke reporting 1.0, and a new font scale from a configuration change
     * is forwarded.
     */
    @Test
    public void backGestureAndFontScaleReachNativeWhileBridged() {
        activity.setBackBridgeHandle(7);
        OnBackInvokedCallback callback = ActivityCommands.backCallback(activity);
        ActivityCommands.back(callback, "start", 0.25f);
        ActivityCommands.back(callback, "progress", 0.5f);
        ActivityCommands.back(callback, "cancel", 0f);
        ActivityCommands.back(callback, "invoke", 0f);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.fontScale = 1.3f;
        controller.configurationChange(config);
        assertEquals(Arrays.asList("nativeFontScale(7, 1.0)",
            "nativeBackGesture(7, 0, 0.25, 0)", "nativeBackGesture(7, 1, 0.5, 0)",
            "nativeBackGesture(7, 2, 0.0, 0)", "nativeBackGesture(7, 3, 1.0, 0)",
            "nativeFontScale(7, 1.3)"), NativeCalls.all());
    }

    /**
     * Each new handle replaces the back callback. After detaching with 0, neither the old callback
     * nor a font scale change reaches native.
     */
    @Test
    public void oneBackCallbackAtATimeAndNoneAfterDetach() {
        activity.setBackBridgeHandle(7);
        OnBackInvokedCallback first = ActivityCommands.backCallback(activity);
        activity.setBackBridgeHandle(8);
        OnBackInvokedCallback second = ActivityCommands.backCallback(activity);
        assertNotSame(first, second);
        activity.setBackBridgeHandle(0);
        assertNotSame(second, ActivityCommands.backCallback(activity));
        NativeCalls.clear();
        second.onBackInvoked();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.fontScale = 1.2f;
        controller.configurationChange(config);
        assertEquals(Arrays.asList(), NativeCalls.all());
    }

    /**
     * -1 means no docked keyboard; with a 300 px IME inset in a 470 px high window the top is 470
     * - 300 = 170.
     */
    @Test
    public void dockedKeyboardTopIsTheWindowHeightLessTheImeInset() {
        assertEquals(-1, activity.dockedKeyboardTop());
        ActivityCommands.showKeyboard(activity, 300);
        assertEquals(470 - 300, activity.dockedKeyboardTop());
    }

    /**
     * Tokens count up from 1, and only presenting the newest token releases anything. Presenting 1
     * holds both requests, and presenting 2 releases both in request order.
     */
    @Test
    public void redrawIsHeldUntilNativePresentsTheNewestToken() {
        activity.setBackBridgeHandle(7);
        redraw(320, 470);
        redraw(300, 400);
        activity.onSurfaceRedrawComplete(1);
        assertEquals(Arrays.asList(), completions);
        activity.onSurfaceRedrawComplete(2);
        assertEquals(Arrays.asList("320x470", "300x400"), completions);
        assertTrue(NativeCalls.all().containsAll(Arrays.asList(
            "nativeRequestRedraw(7, 1, 320, 470)", "nativeRequestRedraw(7, 2, 300, 400)")));
    }

    /**
     * A redraw is released at once without a handle or for a 0x0 size, though the 0x0 request
     * still reaches native with token 0. Otherwise the gate gives up after 2000 ms, as 1999 ms is
     * not enough. It also releases on surface loss and on detaching the handle.
     */
    @Test
    public void redrawIsReleasedAtOnceWithoutBridgeOrFrameAndByTimeoutOrSurfaceLoss() {
        redraw(320, 470);
        activity.setBackBridgeHandle(7);
        redraw(0, 0);
        assertEquals(Arrays.asList("320x470", "0x0"), completions);
        redraw(10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(2, completions.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(3, completions.size());
        redraw(20, 20);
        // Surface loss, as Android reports it to the gate's holder callback.
        ((android.view.SurfaceHolder.Callback) ReflectionHelpers.getField(activity, "surfaceRedrawGate"))
            .surfaceDestroyed(null);
        assertEquals(4, completions.size());
        redraw(30, 30);
        activity.setBackBridgeHandle(0);
        assertEquals(5, completions.size());
        List<String> calls = NativeCalls.all();
        assertEquals(2, calls.stream().filter("nativeRequestRedraw(7, 0, 0, 0)"::equals).count());
    }

    /**
     * After rotation the Qt window gets the swapped 470x320 size and the layout logs once. A later
     * focus change must not cause a second resend.
     */
    @Test
    public void rotationResendsTheRootSizeUntilTheQtWindowFollows() {
        ShadowLog.clear();
        ActivityCommands.rotate(controller);
        View window = ActivityCommands.qtWindow(activity);
        assertEquals(470, window.getWidth());
        assertEquals(320, window.getHeight());
        assertEquals(1, ShadowLog.getLogsForTag("ColosseumLayout").size());
        assertEquals("handleLayoutSizeChanged 470x320",
            ShadowLog.getLogsForTag("QtDisplayManager").get(0).msg);
        activity.onWindowFocusChanged(true);
        NativeHost.idle();
        assertEquals(1, ShadowLog.getLogsForTag("ColosseumLayout").size());
    }
}
