/*
 * Finds the Qt surface view under the decor view and registers as its holder callback. Each
 * asynchronous redraw request from Android is parked in completions and forwarded to native code
 * with a new token and the surface size. Every parked completion runs when framePresented reports
 * the latest token, after a 2000 ms timeout, when the surface is destroyed or detached, or when
 * the bridge handle is cleared.
 */
package org.dratedor.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Holds Android's asynchronous redraw requests on the Qt surface until native code reports
 * the requested frame as presented, the surface goes away, or a timeout passes.
 */
final class QtSurfaceRedrawGate implements SurfaceHolder.Callback2,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "ColosseumSurface";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View root;
    private final ArrayList<Runnable> completions = new ArrayList<>();
    /**
     * Zero means there is no native side, and requests then complete immediately.
     */
    private long bridgeHandle;
    private SurfaceView surfaceView;
    /**
     * Increases with each request; only the latest value is acknowledged, so older tokens are
     * ignored.
     */
    private long token;
    private Runnable timeout;

    QtSurfaceRedrawGate(Activity activity) {
        root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Initial search in case the surface already exists.
        onGlobalLayout();
    }

    void setBridgeHandle(long value) {
        // Pending completions are released before native code stops answering.
        if (value == 0) finishPending();
        bridgeHandle = value;
    }

    @Override public void onGlobalLayout() {
        // A detached surface will never present, so its waiters are released and a new surface is
        // looked up.
        if (surfaceView != null && !surfaceView.isAttachedToWindow()) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
            finishPending();
        }
        if (surfaceView == null) findSurface(root);
    }

    private void findSurface(View view) {
        if (view instanceof SurfaceView && "org.qtproject.qt.android.QtSurface"
                .equals(view.getClass().getName())) {
            surfaceView = (SurfaceView) view;
            surfaceView.getHolder().addCallback(this);
            Log.i(TAG, "observing Qt redraws");
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        // Stops at the first Qt surface found.
        for (int i = 0; i < group.getChildCount() && surfaceView == null; ++i) {
            findSurface(group.getChildAt(i));
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Native code gets a zero token and size before the waiters are released.
        if (bridgeHandle != 0) nativeRequestRedraw(bridgeHandle, 0, 0, 0);
        finishPending();
    }

    @Override public void surfaceRedrawNeeded(SurfaceHolder holder) {
        if (surfaceView != null) surfaceView.invalidate();
    }

    @Override public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable completion) {
        // Without a bridge, or without a valid non-empty surface, nothing could answer, so Android
        // is released at once.
        if (bridgeHandle == 0L || !holder.getSurface().isValid()
                || holder.getSurfaceFrame().isEmpty()) {
            completion.run();
            return;
        }
        completions.add(completion);
        // A new request supersedes older ones: if tokens 4 and 5 both wait, only framePresented(5)
        // releases them, together.
        long request = ++token;
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = () -> {
            // Guards against a timeout that outlived its request.
            if (request != token) return;
            Log.w(TAG, "redraw acknowledgement timed out token=" + request);
            nativeRequestRedraw(bridgeHandle, 0, 0, 0);
            finishPending();
        };
        handler.postDelayed(timeout, 2000L);
        int width = holder.getSurfaceFrame().width();
        int height = holder.getSurfaceFrame().height();
        Log.i(TAG, "redraw requested token=" + request + " size=" + width + "x" + height);
        nativeRequestRedraw(bridgeHandle, request, width, height);
    }

    void framePresented(long value) {
        // A stale token, or a call with nothing waiting, is ignored.
        if (value != token || completions.isEmpty()) return;
        Log.i(TAG, "redraw presented token=" + value);
        finishPending();
    }

    private void finishPending() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        // Copying first lets a completion that triggers a new request add to the cleared list
        // instead of the one being run.
        ArrayList<Runnable> pending = new ArrayList<>(completions);
        completions.clear();
        for (Runnable completion : pending) completion.run();
    }

    void dispose() {
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        if (surfaceView != null) surfaceView.getHolder().removeCallback(this);
        surfaceView = null;
        // Releases any waiters and clears the handle.
        setBridgeHandle(0);
    }

    private static native void nativeRequestRedraw(long bridgeHandle, long token, int width,
                                                   int height);
}
