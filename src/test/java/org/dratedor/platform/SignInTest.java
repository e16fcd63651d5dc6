/*
 * Checks that a sign-in started with GoogleCredentialBridge.begin yields, per nonce, an ID token
 * whose payload names the client as aud and carries the nonce. A begin made off the main thread
 * finishes only once NativeHost.idle runs the main looper, and takeResult hands each result out
 * once.
 */
package org.dratedor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.Base64;
import nativehost.NativeHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Activity activity = NativeHost.launch(null).get();

    private static JSONObject payload(String token) throws Exception {
        // Takes the middle of the three dot-separated token segments, decodes it as URL-safe
        // Base64 and parses it as JSON; the signature is not checked.
        return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
    }

    /** Native code calls begin from its own thread. */
    private static void beginOffMainThread(Activity activity, String client, String nonce)
            throws InterruptedException {
        // Joining means begin has returned before the first assertion, so the null that follows
        // shows the work is still queued on the main looper.
        Thread caller = new Thread(() -> GoogleCredentialBridge.begin(activity, client, nonce));
        caller.start();
        caller.join();
    }

    @Test
    public void signInGivesATokenForTheClientAndNonceOnce() throws Exception {
        beginOffMainThread(activity, "client-1", "nonce-1");
        assertNull(GoogleCredentialBridge.takeResult("nonce-1"));
        NativeHost.idle();
        JSONObject token = payload(GoogleCredentialBridge.takeResult("nonce-1"));
        assertEquals("client-1", token.getString("aud"));
        assertEquals("nonce-1", token.getString("nonce"));
        // Taking a result consumes it, so a second take for the same nonce gives null.
        assertNull(GoogleCredentialBridge.takeResult("nonce-1"));
    }

    @Test
    public void repeatedNonceCancelAndNonActivityContexts() throws Exception {
        // Called from the test's own thread, begin gives a result without NativeHost.idle. The
        // second begin with the same nonce does not replace the first, so aud stays "first".
        GoogleCredentialBridge.begin(activity, "first", "nonce-2");
        GoogleCredentialBridge.begin(activity, "second", "nonce-2");
        assertEquals("first", payload(GoogleCredentialBridge.takeResult("nonce-2")).getString("aud"));

        beginOffMainThread(activity, "client", "nonce-3");
        // Cancelling before idle drops the pending result entirely.
        GoogleCredentialBridge.cancel("nonce-3");
        NativeHost.idle();
        assertNull(GoogleCredentialBridge.takeResult("nonce-3"));

        GoogleCredentialBridge.begin(activity.getApplicationContext(), "client", "nonce-4");
        // With an application context the result is an empty string rather than null.
        assertEquals("", GoogleCredentialBridge.takeResult("nonce-4"));
    }
}
