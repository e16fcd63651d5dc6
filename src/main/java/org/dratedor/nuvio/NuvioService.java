/*
 * Bound service that passes one job at a time from NuvioProcessBridge to code running in the
 * service process. Its binder answers PROCESS_ID with its pid, START by storing the arguments and
 * output descriptor in static fields under LOCK, and CANCEL by killing its own process.
 * Process-side code collects a job through awaitArguments() or takeArguments() together with
 * takeOutputFd(), and must call jobCompleted() before START accepts another job.
 */
package org.dratedor.nuvio;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.qtproject.qt.android.bindings.QtService;

public class NuvioService extends QtService
{
    static final String DESCRIPTOR = "org.dratedor.nuvio.NuvioService";
    static final int START = IBinder.FIRST_CALL_TRANSACTION;
    static final int CANCEL = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int PROCESS_ID = IBinder.FIRST_CALL_TRANSACTION + 2;
    /**
     * Shared with the bridge's start() check: up to 16 arguments of at most 8192 UTF-8 bytes each.
     */
    static final int MAX_ARGUMENTS = 16;
    static final int MAX_ARGUMENT_BYTES = 8192;

    private static final Object LOCK = new Object();
    private static String[] arguments;
    private static ParcelFileDescriptor output;
    /**
     * running is set by an accepted START and cleared only by jobCompleted(); stopping is set by
     * onDestroy() and makes waiters give up.
     */
    private static boolean running;
    private static boolean stopping;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int transaction, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (transaction == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (transaction != START
                    && transaction != CANCEL
                    && transaction != PROCESS_ID) {
                return super.onTransact(transaction, data, reply, flags);
            }
            // Only callers with this app's uid may use the custom transactions.
            if (Binder.getCallingUid() != android.os.Process.myUid())
                throw new SecurityException();
            data.enforceInterface(DESCRIPTOR);
            if (transaction == PROCESS_ID) {
                reply.writeNoException();
                reply.writeInt(android.os.Process.myPid());
                return true;
            }
            if (transaction == CANCEL) {
                // Kills only when the pid names this process, so a request meant for an earlier
                // process is ignored, and only for calls from another process.
                if (data.readInt() == android.os.Process.myPid()
                        && Binder.getCallingPid() != android.os.Process.myPid())
                    android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            }

            String[] jobArguments = data.createStringArray();
            // This descriptor belongs to the service from here on and is closed in finally if the
            // job is refused.
            ParcelFileDescriptor jobOutput = ParcelFileDescriptor.CREATOR.createFromParcel(data);
            boolean accepted = false;
            try {
                synchronized (LOCK) {
                    // A START is refused while a job is running, after onDestroy(), or when the
                    // arguments fail the limits; notifyAll wakes awaitArguments().
                    if (!stopping && !running && validArguments(jobArguments)) {
                        output = jobOutput;
                        arguments = jobArguments;
                        running = true;
                        accepted = true;
                        LOCK.notifyAll();
                    }
                }
                if (!accepted)
                    throw new IllegalArgumentException("Invalid or overlapping Nuvio job");
                reply.writeNoException();
                // The pid lets the bridge confirm that the process it probed took the job.
                reply.writeInt(android.os.Process.myPid());
                return true;
            } finally {
                if (!accepted)
                    close(jobOutput);
            }
        }
    };

    /**
     * Rejects null or empty arrays, more than 16 entries, null entries, entries holding NUL, and
     * entries over 8192 UTF-8 bytes; e.g. 3000 three-byte characters encode to 9000 bytes and
     * fail.
     */
    static boolean validArguments(String[] value) {
        if (value == null || value.length == 0 || value.length > MAX_ARGUMENTS)
            return false;
        for (String argument : value) {
            if (argument == null
                    || argument.indexOf('\0') >= 0
                    || argument.getBytes(StandardCharsets.UTF_8).length > MAX_ARGUMENT_BYTES)
                return false;
        }
        return true;
    }

    /**
     * Returns the pending arguments once, then null until the next START.
     */
    public static String[] takeArguments()
    {
        synchronized (LOCK) {
            String[] value = arguments;
            arguments = null;
            return value;
        }
    }

    public static int takeOutputFd()
    {
        synchronized (LOCK) {
            if (output == null)
                return -1;
            // Detaching gives the raw fd to the caller, who must close it; clearing the field
            // keeps onDestroy() from closing it.
            int fd = output.detachFd();
            output = null;
            return fd;
        }
    }

    /**
     * Blocks until a START delivers arguments or onDestroy() runs; returns null on stop or
     * interrupt, and restores the interrupt flag.
     */
    public static String[] awaitArguments()
    {
        synchronized (LOCK) {
            while (!stopping && arguments == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return stopping ? null : takeArguments();
        }
    }

    /**
     * Without this call every later START is refused.
     */
    public static void jobCompleted()
    {
        synchronized (LOCK) { running = false; }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Closes an output fd nobody took and wakes blocked awaitArguments() calls so they return
        // null.
        synchronized (LOCK) {
            stopping = true;
            close(output);
            output = null;
            arguments = null;
            LOCK.notifyAll();
        }
        super.onDestroy();
    }

    private static void close(ParcelFileDescriptor descriptor)
    {
        if (descriptor != null) {
            try { descriptor.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Each slot class is a separate component, one per entry of the bridge's SERVICES.
     */
    public static final class Slot0 extends NuvioService {}
    public static final class Slot1 extends NuvioService {}
}
