// Stand-in for Android's part in the Nuvio service processes (job 15). Binding a slot's service
// creates it (Robolectric.buildService) in a process of its own: its own pid, and its own copy of
// NuvioService's static state, fresh for each new process. Its binder enters that process for each
// transaction, so the service sees its own pid and the app's as the calling pid, and hands a
// service exception back in the reply as Binder does. CANCEL's killProcess ends the process: its
// binder dies, the death recipients run, and the slot's next bind starts a new process. The
// process's native code is the host's: after an accepted START it runs awaitArguments,
// takeOutputFd, writes the job's arguments back, one a line, closes the descriptor and calls
// jobCompleted.
package nativehost;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import org.dratedor.nuvio.NuvioService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import static org.robolectric.Shadows.shadowOf;

public final class NuvioProcesses {
    public static final int APP_PID = 4100;
    private static final Class<?>[] SLOTS = {NuvioService.Slot0.class, NuvioService.Slot1.class};
    private static final int START = IBinder.FIRST_CALL_TRANSACTION;
    private static final int CANCEL = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final ServiceProcess[] processes = new ServiceProcess[SLOTS.length];
    private static int nextPid = APP_PID + 100;

    private NuvioProcesses() {}

    /** Gives the app its pid and registers a process to be started for each slot's bind. */
    public static void install(Context context) {
        ShadowProcess.setPid(APP_PID);
        // As on a device, unbinding does not report a disconnection.
        shadowOf((Application) context.getApplicationContext()).setUnbindServiceCallsOnServiceDisconnected(false);
        for (int slot = 0; slot < SLOTS.length; slot++) register(context, slot);
    }

    private static void register(Context context, int slot) {
        Intent intent = new Intent(context, SLOTS[slot]);
        processes[slot] = new ServiceProcess(context, slot, intent);
        shadowOf((Application) context.getApplicationContext())
            .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), processes[slot]);
    }

    /** Ends a slot's process, as when Android kills it. */
    public static void kill(int slot) {
        processes[slot].die();
    }

    /** Makes a slot's running process ignore CANCEL, as a process that hangs. */
    public static void hang(int slot) {
        processes[slot].hung = true;
    }

    private static final class ServiceProcess implements IBinder {
        private static final List<Field> STATE = new ArrayList<>();
        private final Context context;
        private final int slot;
        private final Intent intent;
        private final Map<Field, Object> statics = new HashMap<>();
        private final Map<Field, Object> outside = new HashMap<>();
        private final List<DeathRecipient> recipients = new ArrayList<>();
        private IBinder service;
        private int pid;
        private int caller;
        private boolean dead;
        private boolean hung;

        static {
            // The process's state: the static fields other than the constants (upper-case names,
            // final in the source; Robolectric's instrumentation drops that modifier).
            for (Field field : NuvioService.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        && !field.getName().equals(field.getName().toUpperCase(java.util.Locale.ROOT))) {
                    field.setAccessible(true);
                    STATE.add(field);
                }
            }
        }

        ServiceProcess(Context context, int slot, Intent intent) {
            this.context = context;
            this.slot = slot;
            this.intent = intent;
            // A new process starts with the class's statics at their defaults.
            for (Field field : STATE) {
                statics.put(field, field.getType().isPrimitive()
                    ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
            }
        }

        private void enter() {
            if (pid == 0) pid = nextPid++;
            caller = Process.myPid();
            ShadowProcess.setPid(pid);
            ShadowBinder.setCallingPid(caller);
            swap(outside, statics);
            if (service == null) {
                service = Robolectric.buildService(SLOTS[slot].asSubclass(Service.class), intent)
                    .create().get().onBind(intent);
            }
        }

        private void leave() {
            swap(statics, outside);
            ShadowProcess.setPid(caller);
            ShadowBinder.setCallingPid(caller);
        }

        /** Saves the live statics into {@code save} and loads them from {@code load}. */
        private static void swap(Map<Field, Object> save, Map<Field, Object> load) {
            try {
                for (Field field : STATE) {
                    save.put(field, field.get(null));
                    field.set(null, load.get(field));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) throw new DeadObjectException();
            enter();
            try {
                if (hung && code == CANCEL) return true;
                service.transact(code, data, reply, flags);
            } catch (RuntimeException failure) {
                if (reply == null) return true;
                reply.setDataPosition(0);
                reply.writeException(failure);
                reply.setDataPosition(0);
                return true;
            } finally {
                leave();
            }
            if (ShadowProcess.wasKilled(pid)) {
                die();
            } else if (code == START) {
                new Handler(Looper.getMainLooper()).post(this::runJob);
            }
            return true;
        }

        /** The process's native code: runs the job it was given. */
        private void runJob() {
            if (dead) return;
            enter();
            try {
                String[] arguments = NuvioService.awaitArguments();
                int fd = NuvioService.takeOutputFd();
                if (arguments != null && fd >= 0) {
                    try (FileOutputStream output =
                             new FileOutputStream(ShadowDeviceParcelFileDescriptor.descriptor(fd))) {
                        for (String argument : arguments) {
                            output.write((argument + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (IOException readerGone) {
                // The job ends all the same.
            } finally {
                NuvioService.jobCompleted();
                leave();
            }
        }

        void die() {
            if (dead) return;
            dead = true;
            List<DeathRecipient> notified = new ArrayList<>(recipients);
            recipients.clear();
            for (DeathRecipient recipient : notified) recipient.binderDied();
            register(context, slot);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            if (dead) throw new DeadObjectException();
            recipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            if (dead) return false;
            if (!recipients.remove(recipient)) throw new NoSuchElementException("not linked");
            return true;
        }

        @Override public boolean isBinderAlive() { return !dead; }
        @Override public boolean pingBinder() { return !dead; }
        @Override public String getInterfaceDescriptor() { return null; }
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }
        @Override public void dump(FileDescriptor fd, String[] args) {}
        @Override public void dumpAsync(FileDescriptor fd, String[] args) {}
        @Override public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                String[] args, ShellCallback callback, ResultReceiver resultReceiver) {}
    }
}
