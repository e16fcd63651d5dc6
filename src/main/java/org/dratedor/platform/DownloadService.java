/*
 * Keeps a foreground service, an ongoing progress notification and a partial wake lock alive while
 * native code reports download jobs, and reports ready or error back to native code. Native calls
 * to update are moved onto the main thread, where they overwrite the shared static fields and run
 * reconcile. Reconcile asks the shared state for one action and carries it out. The running
 * service registers itself in instance so later reconciles can refresh or finish it, and its
 * lifecycle callbacks record failures in the same state.
 */
package org.dratedor.platform;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.Formatter;

import java.lang.ref.WeakReference;

/**
 * Foreground service that keeps the process running while downloads are active and
 * reports the host state back to native code.
 */
public final class DownloadService extends Service {
    private static final String CHANNEL = "colosseum-downloads";
    /**
     * Used as the notification id and as the request code of the tap PendingIntent.
     */
    private static final int NOTIFICATION = 17020;
    /**
     * Matched in permissionResult so results for other requests are ignored.
     */
    private static final int PERMISSION_REQUEST = 17021;
    private static final String OPEN_DOWNLOADS = "org.dratedor.OPEN_DOWNLOADS";
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Shared by the static entry points and the service; it decides each action and holds the
     * ready flag and error text reported to native code.
     */
    private static final BackgroundDownloadHostState state = new BackgroundDownloadHostState();
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Zero until native code calls update; every native call is skipped while it is zero.
     */
    private static long nativeHandle;
    private static long nativeEpoch;
    private static String title = "";
    private static long received;
    private static long total;
    private static boolean visible;
    /**
     * Set when a notification tap arrives before a native handle is known; the next update with a
     * handle replays it.
     */
    private static boolean pendingOpen;
    private static DownloadService instance;
    private static Context appContext;

    private PowerManager.WakeLock wakeLock;

    /**
     * Callable from any thread, since all work runs later on the main looper. Negative byte counts
     * are clamped to zero, so a negative total shows as unknown size.
     */
    public static void update(Context context, long handle, long epoch, int jobCount,
                              String headline, long receivedBytes, long totalBytes,
                              boolean controllerVisible) {
        main.post(() -> {
            appContext = context.getApplicationContext();
            if (context instanceof Activity) {
                activity = new WeakReference<>((Activity) context);
            }

            nativeHandle = handle;
            nativeEpoch = epoch;
            title = headline;
            received = Math.max(0L, receivedBytes);
            total = Math.max(0L, totalBytes);
            visible = controllerVisible;
            reconcile(jobCount);
            // Checked after reconcile so a queued tap is delivered once, on the first update with
            // a non-zero handle.
            if (pendingOpen && nativeHandle != 0) {
                pendingOpen = false;
                nativeOpenDownloads(nativeHandle);
            }
        });
    }

    /**
     * Rewriting the action makes a second call with the same intent do nothing.
     */
    static void handleIntent(Intent intent) {
        if (intent != null && OPEN_DOWNLOADS.equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_MAIN);
            if (nativeHandle != 0) {
                nativeOpenDownloads(nativeHandle);
            } else {
                pendingOpen = true;
            }
        }
    }

    /**
     * Only the first result is read, and an empty array counts as denied. Reconcile then reruns
     * with the last job count.
     */
    static void permissionResult(int requestCode, int[] results) {
        if (requestCode != PERMISSION_REQUEST) return;
        state.permissionResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        reconcile(state.jobs);
    }

    private static NotificationManager manager() {
        return appContext.getSystemService(NotificationManager.class);
    }

    /**
     * On API 33 and later a missing runtime grant gives PERMISSION_REQUIRED. Disabled app
     * notifications, or a channel set to no importance, give DISABLED. A channel not created yet
     * counts as allowed.
     */
    private static BackgroundDownloadHostState.Gate notificationGate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   != PackageManager.PERMISSION_GRANTED) {
            return BackgroundDownloadHostState.Gate.PERMISSION_REQUIRED;
        }
        NotificationManager manager = manager();
        if (manager == null || !manager.areNotificationsEnabled()) {
            return BackgroundDownloadHostState.Gate.DISABLED;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
            ? BackgroundDownloadHostState.Gate.DISABLED : BackgroundDownloadHostState.Gate.ALLOWED;
    }

    private static void publishState() {
        if (nativeHandle != 0) {
            nativeHostState(nativeHandle, nativeEpoch, state.ready, state.error);
        }
    }

    /**
     * Returns until update or onCreate has recorded a context. Front means the controller is
     * visible and its activity exists and is not finishing.
     */
    private static void reconcile(int jobCount) {
        if (appContext == null) return;
        Activity current = activity.get();
        boolean front = visible && current != null && !current.isFinishing();
        BackgroundDownloadHostState.Action action =
            state.update(jobCount, front, notificationGate());
        // A platform refusal, such as a rejected foreground start, becomes a failed state with a
        // user message, and a running service is finished.
        try {
            switch (action) {
            case START:
                appContext.startForegroundService(new Intent(appContext, DownloadService.class));
                break;
            case UPDATE:
                // Before the service exists there is nothing to refresh; onStartCommand posts the
                // first notification.
                if (instance != null) {
                    manager().notify(NOTIFICATION, instance.notification());
                }
                break;
            case STOP:
                if (instance != null) {
                    instance.finishHost();
                } else {
                    // Also covers a requested start whose onCreate has not run yet.
                    appContext.stopService(new Intent(appContext, DownloadService.class));
                }
                break;
            case REQUEST_PERMISSION:
                current.requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    PERMISSION_REQUEST);
                break;
            default:
                break;
            }
        } catch (RuntimeException e) {
            state.failed("Android could not keep this download running in the background."
                + " Keep Colosseum open to continue.");
            if (instance != null) instance.finishHost();
        }
        publishState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Downloads",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Progress of downloads you start in Colosseum");
        manager().createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no jobs, no native handle or no start pending in the state, the service stops
        // without entering the foreground.
        if (state.jobs == 0 || nativeHandle == 0 || !state.starting) {
            finishHost();
            return START_NOT_STICKY;
        }

        try {
            // The start only counts as done once the state accepts it.
            startForeground(NOTIFICATION, notification());
            wakeLock = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":downloads");
            // Not reference-counted, so one release frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(); // indefinite; finishHost releases it
            // If the state refuses the start, the notification is removed at once.
            if (!state.started()) finishHost();
        } catch (RuntimeException e) {
            state.failed("Android could not start the download notification."
                + " Keep Colosseum open to continue.");
            finishHost();
        }
        publishState();
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Shared teardown: the wake lock is released, the notification removed and the service
     * stopped; onDestroy follows and repeats the release check.
     */
    private void finishHost() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        state.failed("Android's background download time limit was reached."
            + " Reopen Colosseum to continue.");
        publishState();
        finishHost();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        state.failed("The app was closed. Reopen Colosseum to continue downloads.");
        publishState();
        finishHost();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Later reconciles then fall back to stopService or a fresh start.
        instance = null;
        // A host that is still running or starting is reported as failed.
        if (state.ready || state.starting) {
            state.failed("Background downloading stopped. Reopen Colosseum to continue.");
        }
        publishState();
        super.onDestroy();
    }

    /**
     * The title is used only when exactly one job runs and the title is non-empty; three jobs give
     * "3 downloads".
     */
    private Notification notification() {
        String headline = state.jobs == 1 && !title.isEmpty()
            ? title : state.jobs + " downloads";
        String byteLine = Formatter.formatShortFileSize(this, received);
        if (total > 0) byteLine += " of " + Formatter.formatShortFileSize(this, total);

        Intent open = new Intent(this, ColosseumActivity.class)
            .setAction(OPEN_DOWNLOADS)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading · " + headline)
            .setContentText(byteLine)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS);
        if (total > 0) {
            // Per mille: 500 of 2000 bytes gives 250, and received above total is capped at 1000.
            builder.setProgress(1000, (int) Math.min(1000, received * 1000.0 / total), false);
        } else {
            // Total size unknown.
            builder.setProgress(0, 0, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Shows the notification at once instead of after the delay Android 12 may apply to
            // foreground services.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private static native void nativeOpenDownloads(long bridgeHandle);
    private static native void nativeHostState(long bridgeHandle, long scope, boolean ready,
                                               String error);
}
