/*
 * Runs argument-driven jobs in bound service slots, one slot per entry in SERVICES, and gives
 * callers the read end of a pipe that the service writes to. start() registers a Job under the
 * JOBS lock and posts it to the main thread, where pump() either binds a new Slot or gives the job
 * to an idle one. Slot and WAITING state is handled on the main thread, while JOBS, FINISHED_PIDS,
 * QUARANTINED and nextId are guarded by the JOBS monitor. A slot first asks the service for its
 * pid, then sends the job with the pipe's write end; after finish() the slot stays bound for
 * IDLE_MS so it can be reused. cancel() or any failure retires the slot, which asks the service
 * process to kill itself, and a slot whose service is still alive after RETIRE_GRACE_MS is
 * quarantined.
 */
package org.dratedor.nuvio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class NuvioProcessBridge {
    /**
     * How long a slot stays bound with no job after a completed one before expireIdle retires it.
     */
    private static final long IDLE_MS = 60_000L;
    /**
     * Time from retire() until retireGrace quarantines the slot, unless dispose() runs first, for
     * example when the service binder dies.
     */
    private static final long RETIRE_GRACE_MS = 22_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The slot argument of start() indexes this array, so each slot binds its own component.
     */
    private static final Class<?>[] SERVICES = {
        NuvioService.Slot0.class,
        NuvioService.Slot1.class
    };
    private static final Slot[] SLOTS = new Slot[SERVICES.length];
    /**
     * Set when a slot's service outlives the retire grace period or returns a null binding;
     * nothing here clears it, so later start() calls for that index fail and its queued jobs are
     * dropped.
     */
    private static final boolean[] QUARANTINED = new boolean[SERVICES.length];
    private static final ArrayDeque<Job> WAITING = new ArrayDeque<>();
    /**
     * Registered jobs by id, from start() until Job.dispose(); its monitor also guards
     * QUARANTINED, FINISHED_PIDS and nextId.
     */
    private static final Map<Integer, Job> JOBS = new HashMap<>();
    /**
     * Insertion-ordered, so trimming removes the oldest recorded pid first.
     */
    private static final Map<Integer, Integer> FINISHED_PIDS = new LinkedHashMap<>();
    private static int nextId = 1;

    private NuvioProcessBridge() {}

    // [0] = read end (-1 on failure), [1] = job id
    public static int[] start(Context context, String[] arguments, int slot) {
        // Uses the service's own limits, so a job the service would refuse is never queued.
        if (context == null
                || slot < 0
                || slot >= SERVICES.length
                || !NuvioService.validArguments(arguments))
            return new int[] {-1, -1};
        synchronized (JOBS) {
            // At most 32 jobs may be registered at once, counting both queued and running ones.
            if (QUARANTINED[slot] || JOBS.size() >= 32)
                return new int[] {-1, -1};
            ParcelFileDescriptor[] pipe = null;
            try {
                pipe = ParcelFileDescriptor.createPipe();
                // Skips ids still in use and keeps ids positive after overflow: nextId++ at
                // Integer.MAX_VALUE leaves MIN_VALUE, and the next call resets it to 1.
                while (nextId <= 0 || JOBS.containsKey(nextId)) {
                    nextId = nextId > 0 ? nextId + 1 : 1;
                }
                // The arguments are cloned so that later changes to the caller's array can't alter
                // the queued job.
                Job job = new Job(context.getApplicationContext(),
                                  arguments.clone(),
                                  slot,
                                  nextId++,
                                  pipe[1]);
                JOBS.put(job.id, job);
                // A reused id must not report the pid of an earlier job that had the same id.
                FINISHED_PIDS.remove(job.id);
                // If the post fails, the job is unregistered and both pipe ends are closed,
                // because no slot will ever see it.
                if (!MAIN.post(() -> { WAITING.addLast(job); pump(); })) {
                    JOBS.remove(job.id);
                    close(pipe[0]);
                    close(pipe[1]);
                    return new int[] {-1, -1};
                }
                // The caller owns the detached read fd; the write end stays in the Job until
                // submit() sends it.
                return new int[] {pipe[0].detachFd(), job.id};
            } catch (IOException | RuntimeException failure) {
                if (pipe != null) {
                    close(pipe[0]);
                    close(pipe[1]);
                }
                return new int[] {-1, -1};
            }
        }
    }

    /**
     * Gives -1 for an unknown id or a job not yet submitted, the live pid while the job is
     * registered, and afterwards the recorded pid while it is among the last 128.
     */
    public static int processId(int job) {
        synchronized (JOBS) {
            Job active = JOBS.get(job);
            Integer finished = FINISHED_PIDS.get(job);
            return active != null ? active.pid : finished == null ? -1 : finished;
        }
    }

    /**
     * A running job's slot is retired rather than kept for reuse; a job that is still queued is
     * just dropped.
     */
    public static void cancel(int id) {
        MAIN.post(() -> finishOnMain(id, false));
    }

    public static void finish(int id) {
        MAIN.post(() -> finishOnMain(id, true));
    }

    /**
     * Iterates over a copy because dispose() and remove() change WAITING during the loop. Jobs for
     * a quarantined index are dropped, a missing slot is created with the job as its first, and an
     * idle live slot takes the first queued job for its index; the rest wait.
     */
    private static void pump() {
        for (Job job : WAITING.toArray(new Job[0])) {
            Slot slot = SLOTS[job.slot];
            if (QUARANTINED[job.slot]) {
                job.dispose();
            } else if (slot == null && WAITING.remove(job)) {
                slot = new Slot(job);
                SLOTS[job.slot] = slot;
                slot.bind();
            } else if (slot != null && slot.job == null && !slot.retiring) {
                // A service that died before any callback arrived is disposed, and the pump posted
                // by dispose() then binds a new slot for this job.
                if (!slot.remote.isBinderAlive()) {
                    slot.dispose();
                    continue;
                }
                if (WAITING.remove(job)) {
                    MAIN.removeCallbacks(slot.expireIdle);
                    slot.job = job;
                    slot.submit();
                }
            }
        }
    }

    /**
     * A job that is not running in its slot is only disposed. A running one is disposed, and its
     * slot is either kept with an idle timer and a pump for waiting jobs, or retired when the job
     * was cancelled or the service is gone.
     */
    private static void finishOnMain(int id, boolean completed) {
        Job job;
        synchronized (JOBS) { job = JOBS.get(id); }
        if (job == null)
            return;
        Slot slot = SLOTS[job.slot];
        if (slot == null || slot.job != job) {
            job.dispose();
            return;
        }
        job.dispose();
        slot.job = null;
        if (completed && slot.remote != null && slot.remote.isBinderAlive()
                && !slot.retiring) {
            MAIN.postDelayed(slot.expireIdle, IDLE_MS);
            pump();
        } else {
            slot.retire();
        }
    }

    private static void close(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try { descriptor.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Queued or running work for one slot; arguments and the write end are released by
     * closeInput() once sent, or by dispose().
     */
    private static final class Job {
        final Context context;
        String[] arguments;
        final int slot;
        final int id;
        ParcelFileDescriptor write;
        /**
         * Written on the main thread by submit() and read by processId() from any thread, hence
         * volatile.
         */
        volatile int pid = -1;

        Job(Context appContext, String[] args, int slotIndex, int jobId,
            ParcelFileDescriptor writeDescriptor) {
            context = appContext;
            arguments = args;
            slot = slotIndex;
            id = jobId;
            write = writeDescriptor;
        }

        void closeInput() {
            arguments = null;
            close(write);
            write = null;
        }

        /**
         * Closes the write end, leaves the queue and the registry, and records a known pid; e.g. a
         * 129th entry evicts the oldest one.
         */
        void dispose() {
            closeInput();
            WAITING.remove(this);
            synchronized (JOBS) {
                JOBS.remove(id);
                if (pid > 0) {
                    FINISHED_PIDS.put(id, pid);
                    while (FINISHED_PIDS.size() > 128) {
                        FINISHED_PIDS.remove(FINISHED_PIDS.keySet().iterator().next());
                    }
                }
            }
        }
    }

    /**
     * One binding to a service class that holds its binder, its pid and at most one running job.
     * It goes from binding (remote null) to idle or busy, then to retiring (unbound, waiting for
     * the process to die) and finally disposed, after which it is not reused.
     */
    private static final class Slot implements ServiceConnection {
        final int index;
        final Context context;
        Job job;
        boolean bound;
        IBinder remote;
        IBinder.DeathRecipient death;
        int pid = -1;
        boolean disposed;
        boolean retiring;
        /**
         * Retires the slot only if no job took it in the meantime.
         */
        final Runnable expireIdle = () -> {
            if (job == null)
                retire();
        };
        /**
         * Reaching this means dispose() never ran, so the service did not go away after retire().
         */
        final Runnable retireGrace = this::quarantine;

        Slot(Job first) {
            index = first.slot;
            context = first.context;
            job = first;
        }

        /**
         * A failed or throwing bind disposes the slot, which drops its first job and lets pump()
         * try again for any queued jobs.
         */
        void bind() {
            try {
                bound = context.bindService(
                        new Intent(context, SERVICES[index]),
                        this, Context.BIND_AUTO_CREATE);
                if (!bound)
                    dispose();
            } catch (RuntimeException failure) {
                dispose();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores a late or repeated connection, because a slot uses a single binder for its
            // whole life.
            if (disposed || remote != null)
                return;
            remote = service;
            IBinder observed = service;
            // The recipient runs on a binder thread, so it posts to the main thread and disposes
            // only if this slot still holds that same binder.
            death = () -> MAIN.post(() -> {
                if (remote == observed)
                    dispose();
            });
            try {
                remote.linkToDeath(death, 0);
            } catch (RemoteException failure) {
                // The job goes back to the front of the queue so the slot made by the next pump()
                // takes it first.
                if (job != null)
                    WAITING.addFirst(job);
                job = null;
                dispose();
                return;
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(NuvioService.DESCRIPTOR);
                // The pid is checked before any work is sent, because CANCEL is later aimed at it.
                if (!remote.transact(NuvioService.PROCESS_ID, data, reply, 0))
                    throw new RemoteException();
                reply.readException();
                pid = reply.readInt();
                if (pid <= 0 || pid == android.os.Process.myPid())
                    throw new RemoteException();
                // A slot retired while binding has no job, so the service is only told to stop.
                if (retiring)
                    stopProcess();
                else
                    submit();
            } catch (RuntimeException | RemoteException failure) {
                retire();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Needs job set and remote connected. The write end is closed locally in finally either
         * way, because the parcel carries the descriptor to the service's own process.
         */
        void submit() {
            Job current = job;
            current.pid = pid;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(NuvioService.DESCRIPTOR);
                data.writeStringArray(current.arguments);
                current.write.writeToParcel(data, 0);
                if (!remote.transact(NuvioService.START, data, reply, 0))
                    throw new RemoteException();
                reply.readException();
                // A pid other than the probed one means a different process took the job, so the
                // slot is retired.
                if (reply.readInt() != pid)
                    throw new RemoteException();
            } catch (RuntimeException | RemoteException failure) {
                retire();
            } finally {
                current.closeInput();
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Drops any job, cancels the idle timer and arms retireGrace. A connected slot stops its
         * service; a slot that is neither connected nor bound is disposed at once; one still
         * binding keeps retiring set so that onServiceConnected() stops it.
         */
        void retire() {
            if (disposed || retiring)
                return;
            retiring = true;
            MAIN.removeCallbacks(expireIdle);
            if (job != null) {
                job.dispose();
                job = null;
            }
            MAIN.postDelayed(retireGrace, RETIRE_GRACE_MS);
            if (remote != null)
                stopProcess();
            else if (!bound)
                dispose();
        }

        // Unbinds and asks the service process to kill itself.
        void stopProcess() {
            unbind();
            // With the binder already dead there is no process left to stop.
            if (!remote.isBinderAlive()) {
                dispose();
                return;
            }
            if (pid <= 0 || pid == android.os.Process.myPid())
                return;
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(NuvioService.DESCRIPTOR);
                data.writeInt(pid);
                // One-way, so a hung service can't block the main thread; its death then comes
                // back through the death recipient.
                remote.transact(NuvioService.CANCEL, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException | RuntimeException ignored) {
            } finally {
                data.recycle();
            }
        }

        /**
         * A dead binder means the process did go away, so the slot is just disposed; otherwise its
         * index is blocked and pump() drops that index's queued jobs.
         */
        void quarantine() {
            if (disposed)
                return;
            if (remote != null && !remote.isBinderAlive()) {
                dispose();
                return;
            }
            synchronized (JOBS) { QUARANTINED[index] = true; }
            dispose();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disposing lets pump() bind a new slot for any waiting jobs.
            dispose();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A binder that is still alive means the process may remain, so the slot goes through
            // retire() and its grace period.
            if (remote != null && remote.isBinderAlive())
                retire();
            else
                dispose();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // A service that returns no binder can never take jobs, so its index is quarantined.
            quarantine();
        }

        void unbind() {
            if (bound) {
                bound = false;
                // unbindService throws IllegalArgumentException for a connection that isn't
                // registered; that case is ignored.
                try { context.unbindService(this); } catch (IllegalArgumentException ignored) {}
            }
        }

        /**
         * Runs at most once. It cancels both timers, drops the job, unbinds, unlinks the death
         * recipient and frees the index unless a newer slot holds it, then posts pump() so waiting
         * jobs get a new slot.
         */
        void dispose() {
            if (disposed)
                return;
            disposed = true;
            MAIN.removeCallbacks(expireIdle);
            MAIN.removeCallbacks(retireGrace);
            if (job != null) {
                job.dispose();
                job = null;
            }
            unbind();
            if (remote != null && death != null) {
                try { remote.unlinkToDeath(death, 0); }
                catch (NoSuchElementException ignored) {}
            }
            remote = null;
            if (SLOTS[index] == this)
                SLOTS[index] = null;
            MAIN.post(NuvioProcessBridge::pump);
        }
    }
}
