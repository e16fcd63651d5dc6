/*
 * Decides what a background download host should do as the job count, the activity's visibility
 * and the notification gate change. `update` returns an `Action` for the caller to carry out.
 * `started` confirms that a START took effect, `permissionResult` records the answer to a prompt,
 * and `failed` blocks further starts. The `ready` and `starting` flags mean the host is running or
 * launching. The `blocked` and `permissionPending` flags hold back START, and only a job count of
 * zero clears `blocked`.
 */
package org.dratedor.platform;

final class BackgroundDownloadHostState {
    enum Action { NONE, START, UPDATE, STOP, REQUEST_PERMISSION }
    enum Gate { ALLOWED, PERMISSION_REQUIRED, DISABLED }

    int jobs;
    boolean ready;
    boolean starting;
    boolean permissionPending;
    /**
     * Set once and never cleared here, so REQUEST_PERMISSION is returned at most once per
     * instance.
     */
    private boolean permissionRequested;
    private boolean blocked;
    String error = "";

    /**
     * Example with a fresh state, count 3, an active activity and ALLOWED: the first call returns
     * START. Later calls return NONE until `started` sets `ready`, and from then on each call
     * returns UPDATE.
     */
    Action update(int count, boolean activityActive, Gate gate) {
        // Captured before `jobs` is overwritten, so dropping to zero reports STOP only if
        // something was running or launching.
        final boolean wasRunning = jobs > 0 || ready || starting;
        jobs = Math.max(0, count);
        if (jobs == 0) {
            ready = starting = blocked = false;
            error = "";
            return wasRunning ? Action.STOP : Action.NONE;
        }
        if (gate != Gate.ALLOWED) {
            final boolean runningBeforeGateChange = ready || starting;
            ready = starting = false;
            if (gate == Gate.PERMISSION_REQUIRED && activityActive && !permissionRequested) {
                permissionRequested = true;
                permissionPending = true;
                return Action.REQUEST_PERMISSION;
            }
            // While a prompt is outstanding, no error is set, so `permissionResult` decides the
            // outcome.
            if (!permissionPending) {
                error = "Background downloading needs notifications. Keep Colosseum open to continue.";
                blocked = true;
            }
            return runningBeforeGateChange ? Action.STOP : Action.NONE;
        }
        if (ready) return Action.UPDATE;
        if (!starting && !permissionPending && !blocked && activityActive) {
            starting = true;
            return Action.START;
        }
        return Action.NONE;
    }

    /**
     * Returns false if the jobs are gone, no START is pending, or `failed` or a refusal blocked
     * the host meanwhile.
     */
    boolean started() {
        if (jobs == 0 || !starting || blocked) return false;
        ready = true;
        starting = false;
        error = "";
        return true;
    }

    void permissionResult(boolean granted) {
        permissionPending = false;
        blocked = !granted;
        error = granted ? "" : "Allow notifications to keep downloads running outside Colosseum.";
    }

    void failed(String message) {
        ready = starting = false;
        blocked = true;
        error = message;
    }
}
