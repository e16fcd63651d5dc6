// Stand-in for Qt for Android's QtDisplayManager: applies a new layout size to the Qt window, as
// Qt does, and logs it.
package org.qtproject.qt.android;

import android.util.Log;

import java.lang.ref.WeakReference;

public class QtDisplayManager {
    private static WeakReference<QtWindow> window = new WeakReference<>(null);

    public static void attach(QtWindow qtWindow) {
        window = new WeakReference<>(qtWindow);
    }

    static void handleLayoutSizeChanged(int width, int height) {
        Log.i("QtDisplayManager", "handleLayoutSizeChanged " + width + "x" + height);
        QtWindow current = window.get();
        if (current != null) current.resize(width, height);
    }
}
