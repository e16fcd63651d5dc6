/*
 * Forces sensor landscape while the player is open and restores the orientation that was wanted
 * when it opened.
 */
package org.dratedor.platform;

import android.content.pm.ActivityInfo;

/** Tracks the temporary video override to preserve the desired Activity baseline. */
public final class PlayerOrientationRequest {
    private boolean owned;
    private int previous;

    public boolean active() {
        return owned;
    }

    public int update(boolean playerOpen, int desiredNow) {
        if (playerOpen) {
            // Only the first open call records the baseline; later ones keep it.
            if (!owned) previous = desiredNow;
            owned = true;
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        if (!owned) return desiredNow;
        owned = false;
        return previous;
    }
}
