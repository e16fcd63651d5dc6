// Stand-in for the native Qt application's calls into ColosseumActivity (jobs 2-7), and for the
// parts Android plays around them: the predictive back gesture, the IME inset, asynchronous
// redraw requests on the Qt surface and display rotation.
package nativehost;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import org.dratedor.platform.ColosseumActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class ActivityCommands {
    private ActivityCommands() {}

    static void register(NativeHost host) {
        host.add("landscape", "landscape on|off: setPlayerLandscape; prints the requested orientation",
            words -> {
                host.activity.setPlayerLandscape(either(words[1], "on", "off"));
                System.out.println("requestedOrientation=" + host.activity.getRequestedOrientation());
            });
        host.add("resume", "resume: pauses and resumes the activity; prints the requested orientation",
            words -> {
                host.controller.pause().resume();
                System.out.println("requestedOrientation=" + host.activity.getRequestedOrientation());
            });
        host.add("brightness", "brightness begin|set V|restore: playback brightness; prints the"
            + " window's screenBrightness",
            words -> {
                switch (words[1]) {
                    case "begin": host.activity.beginPlaybackBrightness(); break;
                    case "set": host.activity.setPlaybackBrightness(Float.parseFloat(words[2])); break;
                    case "restore": host.activity.restorePlaybackBrightness(); break;
                    default: throw new IllegalArgumentException(words[1]);
                }
                System.out.println("screenBrightness="
                    + host.activity.getWindow().getAttributes().screenBrightness);
            });
        host.add("bridge", "bridge HANDLE: setBackBridgeHandle (0 detaches)", words -> {
            host.bridge = Long.parseLong(words[1]);
            host.activity.setBackBridgeHandle(host.bridge);
        });
        host.add("back", "back start|progress P|cancel|invoke: a predictive back gesture", words -> {
            OnBackInvokedCallback callback = backCallback(host.activity);
            if (callback == null) {
                System.out.println("no back callback registered");
                return;
            }
            back(callback, words[1], words.length > 2 ? Float.parseFloat(words[2]) : 0f);
        });
        host.add("fontscale", "fontscale F: a configuration change with that font scale", words -> {
            Configuration config = new Configuration(host.activity.getResources().getConfiguration());
            config.fontScale = Float.parseFloat(words[1]);
            host.controller.configurationChange(config);
        });
        host.add("keyboard", "keyboard [H]: shows a keyboard of height H first; prints dockedKeyboardTop()",
            words -> {
                if (words.length > 1) showKeyboard(host.activity, Integer.parseInt(words[1]));
                System.out.println("dockedKeyboardTop=" + host.activity.dockedKeyboardTop());
            });
        host.add("redraw", "redraw W H: Android asks the Qt surface for an asynchronous redraw",
            words -> requestRedraw(host.activity, Integer.parseInt(words[1]),
                Integer.parseInt(words[2]), () -> System.out.println("redraw completion ran")));
        host.add("presented", "presented TOKEN: onSurfaceRedrawComplete",
            words -> host.activity.onSurfaceRedrawComplete(Long.parseLong(words[1])));
        host.add("wait", "wait MS: advances the main looper's clock",
            words -> shadowOf(android.os.Looper.getMainLooper())
                .idleFor(Duration.ofMillis(Long.parseLong(words[1]))));
        host.add("rotate", "rotate: turns the display; prints the root layout and Qt window sizes",
            words -> {
                rotate(host.controller);
                View window = qtWindow(host.activity);
                View root = (View) window.getParent();
                System.out.println("root=" + root.getWidth() + "x" + root.getHeight()
                    + " qtWindow=" + window.getWidth() + "x" + window.getHeight());
            });
    }

    /** True for {@code yes}, false for {@code no}; any other word is a bad argument. */
    static boolean either(String word, String yes, String no) {
        if (!word.equals(yes) && !word.equals(no)) throw new IllegalArgumentException(word);
        return word.equals(yes);
    }

    /** The back callback on top of the window's dispatcher, as Android would call it. */
    public static OnBackInvokedCallback backCallback(ColosseumActivity activity) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        return root.getOnBackInvokedDispatcher().getTopCallback();
    }

    /** Plays one phase of Android's predictive back on the callback. */
    public static void back(OnBackInvokedCallback callback, String phase, float progress) {
        OnBackAnimationCallback animated =
            callback instanceof OnBackAnimationCallback ? (OnBackAnimationCallback) callback : null;
        // The event always reports a touch at (0, 0) from the left edge, whatever the phase;
        // Android reports the finger's position and the edge the swipe started from.
        BackEvent event = new BackEvent(0f, 0f, progress, BackEvent.EDGE_LEFT);
        switch (phase) {
            case "start": if (animated != null) animated.onBackStarted(event); break;
            case "progress": if (animated != null) animated.onBackProgressed(event); break;
            case "cancel": if (animated != null) animated.onBackCancelled(); break;
            case "invoke": callback.onBackInvoked(); break;
            default: throw new IllegalArgumentException(phase);
        }
    }

    /** Gives the window an IME inset of the given height at its bottom, as a docked keyboard. */
    public static void showKeyboard(ColosseumActivity activity, int height) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
            .setFrame(0, bounds.bottom - height, bounds.right, bounds.bottom)
            .setVisible(true);
        root.getInsetsController().onStateChanged(state);
        NativeHost.idle();
    }

    public static SurfaceView qtSurface(ColosseumActivity activity) {
        return (SurfaceView) ((ViewGroup) qtWindow(activity)).getChildAt(0);
    }

    public static View qtWindow(ColosseumActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Plays Android asking the Qt surface for an asynchronous redraw: each SurfaceHolder.Callback2
     * registered on it gets a holder whose surface is valid and has a W x H frame.
     */
    public static void requestRedraw(ColosseumActivity activity, int width, int height, Runnable completion) {
        SurfaceHolder real = qtSurface(activity).getHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new FrameHolder(real, surface, new Rect(0, 0, width, height));
        Set<SurfaceHolder.Callback> callbacks =
            ((ShadowSurfaceView.FakeSurfaceHolder) real).getCallbacks();
        for (SurfaceHolder.Callback callback : callbacks.toArray(new SurfaceHolder.Callback[0])) {
            if (callback instanceof SurfaceHolder.Callback2) {
                ((SurfaceHolder.Callback2) callback).surfaceRedrawNeededAsync(holder, completion);
            }
        }
        // The surface is released as soon as the callbacks return. On Android the surface stays
        // valid until surfaceDestroyed, so a callback that keeps the holder for a later draw meets
        // a released surface here.
        surface.release();
    }

    /** Turns the display between portrait and landscape, as a configuration change. */
    public static void rotate(ActivityController<ColosseumActivity> controller) {
        boolean landscape = controller.get().getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        controller.configurationChange(
            new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        NativeHost.idle();
    }

    /** The Qt surface's holder with a valid surface of a given frame. */
    private static final class FrameHolder implements SurfaceHolder {
        private final SurfaceHolder real;
        private final Rect frame;
        private final Surface surface;

        FrameHolder(SurfaceHolder real, Surface surface, Rect frame) {
            this.real = real;
            this.surface = surface;
            this.frame = frame;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return frame; }
        @Override public void addCallback(Callback callback) { real.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { real.removeCallback(callback); }
        /**
         * isCreating always gives false, and lockCanvas always gives null even though getSurface
         * is valid; a SurfaceView's holder gives a Canvas for a valid surface.
         */
        @Override public boolean isCreating() { return false; }
        /**
         * Type, size, format and keep-screen-on requests are dropped rather than passed to the
         * real holder; a SurfaceView's holder applies them to its surface.
         */
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public android.graphics.Canvas lockCanvas() { return null; }
        @Override public android.graphics.Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) {}
    }
}
