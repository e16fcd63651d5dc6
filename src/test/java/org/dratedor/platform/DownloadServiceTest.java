/*
 * Covers the download host. On each update BackgroundDownloadHostState decides whether to request
 * notification permission or to start, update or stop the foreground DownloadService. The service
 * shows progress, holds a wake lock and reports host state and errors to native. DownloadService
 * keeps everything in statics, so setup resets each one and copies a fresh state's fields into the
 * shared state object in place. Services runs the services each update starts, so their effects
 * can be checked right after.
 */
package org.dratedor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import nativehost.DownloadCommands;
import nativehost.NativeCalls;
import nativehost.NativeHost;
import nativehost.Services;
import org.dratedor.platform.BackgroundDownloadHostState.Action;
import org.dratedor.platform.BackgroundDownloadHostState.Gate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Services services = new Services();
    private ActivityController<ColosseumActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        // DownloadService keeps its state in statics, as one process would.
        NativeCalls.clear();
        Object state = ReflectionHelpers.getStaticField(DownloadService.class, "state");
        BackgroundDownloadHostState fresh = new BackgroundDownloadHostState();
        // Every declared field, private ones included, is overwritten with its value from a new
        // instance, so the same object stays in place.
        for (Field field : BackgroundDownloadHostState.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(state, field.get(fresh));
        }
        ReflectionHelpers.setStaticField(DownloadService.class, "activity", new WeakReference<>(null));
        for (String name : new String[] {"nativeHandle", "nativeEpoch", "received", "total"})
            ReflectionHelpers.setStaticField(DownloadService.class, name, 0L);
        ReflectionHelpers.setStaticField(DownloadService.class, "pendingOpen", false);
        ReflectionHelpers.setStaticField(DownloadService.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadService.class, "appContext", null);
        controller = NativeHost.launch(null);
    }

    /**
     * Every update uses handle 5 and the title Film, with job and byte counts from the caller.
     */
    private void update(int jobs, long received, long total) throws Exception {
        DownloadService.update(controller.get(), 5, 1, jobs, "Film", received, total, true);
        services.run();
    }

    /**
     * Sizes are shown in decimal megabytes rounded to whole numbers, so 31,457,280 bytes is 31 MB
     * and 125,829,120 is 126 MB. Progress runs on a 1000 scale, so a quarter done shows 250. The
     * notification's intent reports nativeOpenDownloads. Zero jobs removes the notification,
     * releases the wake lock and stops the service.
     */
    @Test
    public void downloadsRunInTheForegroundAfterPermissionAndStopAtZeroJobs() throws Exception {
        update(1, 31_457_280, 125_829_120);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        DownloadCommands.answer(controller.get(), services, request, true);
        Notification notification = DownloadCommands.notification();
        assertEquals("Downloading · Film", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("31 MB of 126 MB", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(250, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        update(0, 0, 0);
        assertNull(DownloadCommands.notification());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(services.get(DownloadService.class));
        assertEquals(Arrays.asList("nativeHostState(5, 1, false, \"\")",
            "nativeHostState(5, 1, false, \"\")", "nativeHostState(5, 1, true, \"\")",
            "nativeOpenDownloads(5)", "nativeHostState(5, 1, false, \"\")",
            "nativeHostState(5, 1, false, \"\")"), NativeCalls.all());
    }

    /**
     * Without a handle the open request is held and the intent's action is set to ACTION_MAIN. The
     * next update supplies handle 5, and the held open is sent after its host state.
     */
    @Test
    public void anOpenDownloadsIntentWithoutHandleWaitsForTheNextUpdate() throws Exception {
        Intent open = new Intent("org.dratedor.OPEN_DOWNLOADS");
        controller.newIntent(open);
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals(Arrays.asList(), NativeCalls.all());
        update(0, 0, 0);
        assertEquals(Arrays.asList("nativeHostState(5, 1, false, \"\")", "nativeOpenDownloads(5)"),
            NativeCalls.all());
    }

    /**
     * The second argument tells whether the app is in front. In the background a needed permission
     * only sets an error. In front the permission is requested once, and later updates wait
     * quietly until a refusal turns into the error.
     */
    @Test
    public void permissionIsAskedOnceAndOnlyInFront() {
        BackgroundDownloadHostState background = new BackgroundDownloadHostState();
        assertEquals(Action.NONE, background.update(1, false, Gate.PERMISSION_REQUIRED));
        assertTrue(background.error.contains("needs notifications"));
        BackgroundDownloadHostState front = new BackgroundDownloadHostState();
        assertEquals(Action.REQUEST_PERMISSION, front.update(1, true, Gate.PERMISSION_REQUIRED));
        assertEquals(Action.NONE, front.update(1, true, Gate.PERMISSION_REQUIRED));
        assertEquals("", front.error);
        front.permissionResult(false);
        assertEquals(Action.NONE, front.update(1, true, Gate.PERMISSION_REQUIRED));
        assertTrue(front.error.contains("needs notifications"));
    }

    /**
     * A pending request or a refusal keeps START from being returned even under ALLOWED. Zero jobs
     * returns STOP and clears that, so the next allowed update starts, and a later grant leaves no
     * error.
     */
    @Test
    public void aRefusalBlocksStartsUntilAResultOrZeroJobs() {
        BackgroundDownloadHostState state = new BackgroundDownloadHostState();
        state.update(1, true, Gate.PERMISSION_REQUIRED);
        assertEquals(Action.NONE, state.update(1, true, Gate.ALLOWED));
        state.permissionResult(false);
        assertEquals(Action.NONE, state.update(1, true, Gate.ALLOWED));
        assertEquals(Action.STOP, state.update(0, true, Gate.ALLOWED));
        assertEquals(Action.START, state.update(1, true, Gate.ALLOWED));
        state.permissionResult(true);
        assertEquals("", state.error);
    }

    /**
     * Zero jobs with nothing running does nothing, and a negative count stops a run just as zero
     * does. A background update of a running service gives UPDATE, a disabled gate gives STOP, and
     * failed clears started.
     */
    @Test
    public void lateStartsAreRejectedAndStopComesOnlyAfterARun() {
        BackgroundDownloadHostState state = new BackgroundDownloadHostState();
        assertEquals(Action.NONE, state.update(0, true, Gate.ALLOWED));
        assertEquals(Action.START, state.update(2, true, Gate.ALLOWED));
        assertEquals(Action.STOP, state.update(-4, true, Gate.ALLOWED));
        assertFalse(state.started());
        assertEquals(Action.START, state.update(1, true, Gate.ALLOWED));
        assertTrue(state.started());
        assertEquals(Action.UPDATE, state.update(1, false, Gate.ALLOWED));
        assertEquals(Action.STOP, state.update(1, true, Gate.DISABLED));
        state.failed("x");
        assertFalse(state.started());
    }

    /**
     * A service started after the job count dropped to zero stops itself without going to the
     * foreground. With the permission granted up front, a timeout and a task removal each report
     * their reason in the first native call. The timeout also releases the wake lock.
     */
    @Test
    public void serviceStopsOnALateStartAndReportsTimeoutAndTaskRemoval() throws Exception {
        controller.get().setBackBridgeHandle(5);
        update(0, 0, 0);
        ServiceController<DownloadService> late = Robolectric.buildService(DownloadService.class).create();
        late.startCommand(0, 1);
        assertTrue(shadowOf(late.get()).isStoppedBySelf());
        assertNull(shadowOf(late.get()).getLastForegroundNotification());
        late.destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        update(1, 0, 0);
        NativeCalls.clear();
        services.get(DownloadService.class).onTimeout(1, 0);
        assertTrue(NativeCalls.all().get(0).contains("time limit was reached"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        update(0, 0, 0);
        update(1, 0, 0);
        NativeCalls.clear();
        services.get(DownloadService.class).onTaskRemoved(null);
        assertTrue(NativeCalls.all().get(0).contains("The app was closed"));
    }
}
