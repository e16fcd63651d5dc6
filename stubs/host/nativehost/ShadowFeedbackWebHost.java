// Native side of FeedbackWebHost's native method (the Qt application's part): records each call.
package nativehost;

import org.dratedor.feedback.FeedbackWebHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeedbackWebHost.class)
public class ShadowFeedbackWebHost {
    @Implementation
    protected static void onEvent(long id, String event) {
        NativeCalls.record("onEvent", id, event);
    }
}
