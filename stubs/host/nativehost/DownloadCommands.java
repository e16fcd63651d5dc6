// Stand-in for the native Qt application's calls into DownloadService (job 8), and for Android's
// permission dialog and notification tap around them.
package nativehost;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import org.dratedor.platform.DownloadService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class DownloadCommands {
    /** The id DownloadService gives its notification. */
    public static final int NOTIFICATION = 17020;
    private ShadowActivity.PermissionsRequest seenRequest;
    private long epoch;

    private DownloadCommands() {}

    static void register(NativeHost host) {
        DownloadCommands downloads = new DownloadCommands();
        host.add("downloads", "downloads JOBS TITLE RECEIVED TOTAL true|false: DownloadService.update"
            + " (with the bridge handle and a new epoch; VISIBLE is the last)", words -> {
                boolean visible = ActivityCommands.either(words[5], "true", "false");
                DownloadService.update(host.activity, host.bridge, ++downloads.epoch,
                    Integer.parseInt(words[1]), words[2], Long.parseLong(words[3]),
                    Long.parseLong(words[4]), visible);
                host.services.run();
                downloads.report(host);
            });
        host.add("permission", "permission grant|deny: answers the app's permission request", words -> {
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            if (request == null) {
                System.out.println("no permission request");
                return;
            }
            answer(host.activity, host.services, request,
                ActivityCommands.either(words[1], "grant", "deny"));
            downloads.report(host);
        });
        host.add("tap", "tap: taps the download notification (its content intent reaches the activity)",
            words -> {
                Notification notification = notification();
                if (notification == null) {
                    System.out.println("no download notification");
                    return;
                }
                host.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
            });
    }

    /** Answers a permission request as Android's dialog would; a grant also grants it. */
    public static void answer(Activity activity, Services services,
            ShadowActivity.PermissionsRequest request, boolean grant) throws ClassNotFoundException {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same result here. Android's dialog asks about
        // each permission in turn and can return a mix of grants and denials.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        services.run();
    }

    /** The download notification on display, or null. */
    public static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(NOTIFICATION);
    }

    /** Prints a new permission request, the download notification and the wake lock. */
    private void report(NativeHost host) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        if (request != null && request != seenRequest) {
            seenRequest = request;
            System.out.println("permission requested: " + String.join(",", request.requestedPermissions)
                + " (granted: " + (host.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) + ")");
        }
        Notification notification = notification();
        System.out.println(notification == null ? "notification: none" : "notification: "
            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
            + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | progress "
            + (notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "indeterminate"
                : notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("wake lock held: " + (wakeLock != null && wakeLock.isHeld()));
    }
}
