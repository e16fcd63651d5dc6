// Native side of ColosseumActivity's native methods (the Qt application's part): records each call.
package nativehost;

import org.dratedor.platform.ColosseumActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ColosseumActivity.class)
public class ShadowColosseumActivity extends ShadowActivity {
    @Implementation
    protected static void nativeBackGesture(long handle, int phase, float progress, int edge) {
        NativeCalls.record("nativeBackGesture", handle, phase, progress, edge);
    }

    @Implementation
    protected static void nativeFontScale(long handle, float fontScale) {
        NativeCalls.record("nativeFontScale", handle, fontScale);
    }

    @Implementation
    protected static void nativePlaybackBrightness(long handle, float brightness) {
        NativeCalls.record("nativePlaybackBrightness", handle, brightness);
    }
}
