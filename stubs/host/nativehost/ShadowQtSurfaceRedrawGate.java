// Native side of QtSurfaceRedrawGate's native method (the Qt application's part): records each call.
package nativehost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.dratedor.platform.QtSurfaceRedrawGate")
public class ShadowQtSurfaceRedrawGate {
    @Implementation
    protected static void nativeRequestRedraw(long bridgeHandle, long token, int width, int height) {
        NativeCalls.record("nativeRequestRedraw", bridgeHandle, token, width, height);
    }
}
