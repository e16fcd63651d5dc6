// Native side of DownloadService's native methods (the Qt application's part): records each call.
package nativehost;

import org.dratedor.platform.DownloadService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(DownloadService.class)
public class ShadowDownloadService extends ShadowService {
    @Implementation
    protected static void nativeOpenDownloads(long bridgeHandle) {
        NativeCalls.record("nativeOpenDownloads", bridgeHandle);
    }

    @Implementation
    protected static void nativeHostState(long bridgeHandle, long scope, boolean ready,
                                          String error) {
        NativeCalls.record("nativeHostState", bridgeHandle, scope, ready, "\"" + error + "\"");
    }
}
