/*
 * Watches global layouts on the activity's decor view and, when the Qt window's orientation
 * disagrees with its root layout's, pushes the root size to Qt by reflection. Each layout pass,
 * focus or resume restarts the check with a fresh retry budget. A mismatch resends and rechecks
 * every 400 ms until the two agree or the budget is spent. dispose unhooks the listener and drops
 * pending checks.
 */
package org.dratedor.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

/**
 * Resends the QtRootLayout size to Qt while the QtWindow's orientation does not match the
 * root layout's, retrying a limited number of times.
 */
final class QtLayoutSizeResync implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "ColosseumLayout";
    /**
     * 25 retries at 400 ms give up after roughly ten seconds of mismatch.
     */
    private static final long RETRY_MS = 400L;
    private static final int MAX_RETRIES = 25;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;
    private final View decor;
    private Method handleLayoutSizeChanged;
    private int retries;

    QtLayoutSizeResync(Activity activity) {
        decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override public void onGlobalLayout() {
        retries = 0;
        // Removing first keeps at most one check queued, however many layouts arrive.
        handler.removeCallbacks(check);
        handler.post(check);
    }

    void onFocusOrResume() {
        onGlobalLayout();
    }

    private void check() {
        ViewGroup root = findRoot(decor);
        // Before layout, or without a Qt root, there is nothing to compare.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        View qtWindow = null;
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            if ("org.qtproject.qt.android.QtWindow".equals(child.getClass().getName())) {
                qtWindow = child;
                break;
            }
        }
        if (qtWindow == null || qtWindow.getWidth() <= 0) return;
        boolean rootLandscape = root.getWidth() > root.getHeight();
        boolean qtLandscape = qtWindow.getWidth() > qtWindow.getHeight();
        // Compares only landscape against portrait, not exact sizes: a 1080x2400 root beside a
        // 2400x1080 window is a mismatch, while 1080x2400 beside 1080x2200 is not.
        if (rootLandscape != qtLandscape && retries++ < MAX_RETRIES) {
            Log.i(TAG, "resync root=" + root.getWidth() + "x" + root.getHeight()
                + " qtWindow=" + qtWindow.getWidth() + "x" + qtWindow.getHeight());
            send(root.getWidth(), root.getHeight());
            handler.postDelayed(check, RETRY_MS);
        }
    }

    private void send(int width, int height) {
        try {
            // The method is looked up once and cached.
            if (handleLayoutSizeChanged == null) {
                Class<?> manager = Class.forName("org.qtproject.qt.android.QtDisplayManager");
                handleLayoutSizeChanged = manager.getDeclaredMethod(
                    "handleLayoutSizeChanged", int.class, int.class);
                handleLayoutSizeChanged.setAccessible(true);
            }
            handleLayoutSizeChanged.invoke(null, width, height);
        } catch (ReflectiveOperationException | UnsatisfiedLinkError e) {
            Log.w(TAG, "cannot resend layout size", e);
            // Exhausting the budget stops retries until the next layout, focus or resume resets
            // it.
            retries = MAX_RETRIES;
        }
    }

    /**
     * Depth-first; returns the first matching view in child order.
     */
    private static ViewGroup findRoot(View view) {
        if (view instanceof ViewGroup && "org.qtproject.qt.android.QtRootLayout"
                .equals(view.getClass().getName())) return (ViewGroup) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); ++i) {
            ViewGroup nested = findRoot(group.getChildAt(i));
            if (nested != null) return nested;
        }
        return null;
    }

    void dispose() {
        handler.removeCallbacks(check);
        if (decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
