// Stand-in for Android's part in started services: Robolectric only records startService,
// startForegroundService and stopService, so this creates and starts each recorded service and
// destroys it once it is stopped, by itself or by the app, as Android would.
package nativehost;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Services {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Runs what was started or stopped since the last call, then idles the main looper. */
    public void run() throws ClassNotFoundException {
        NativeHost.idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null;) {
            ServiceController<? extends Service> controller =
                running.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Intent started; (started = app.getNextStartedService()) != null;) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), started).create();
                running.put(name, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
        }
        running.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        NativeHost.idle();
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }
}
