/*
 * Runs one Sign in with Google credential request per nonce and lets callers poll for its outcome.
 * begin registers an attempt and starts the request on the UI thread, and the callback stores the
 * ID token or an empty string. takeResult returns null while pending and removes the attempt when
 * it hands the result over. cancel drops the attempt and signals cancellation.
 */
package org.dratedor.platform;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ConcurrentHashMap;

public final class GoogleCredentialBridge {
    /**
     * Keyed by nonce; an entry lives from begin until takeResult hands over its result or cancel
     * removes it.
     */
    private static final ConcurrentHashMap<String, Attempt> attempts = new ConcurrentHashMap<>();

    private GoogleCredentialBridge() {}

    public static void begin(Context context, String serverClientId, String nonce) {
        Attempt attempt = new Attempt();
        // A second begin with a nonce already in use is ignored, leaving the first attempt
        // running.
        if (attempts.putIfAbsent(nonce, attempt) != null) {
            return;
        }
        if (!(context instanceof Activity)) {
            // Without an activity the attempt fails at once with an empty result.
            attempt.result = "";
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            // A cancel that arrives before this runnable runs stops the request from being sent.
            if (attempt.cancellation.isCanceled()) return;
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
                    serverClientId).setNonce(nonce).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                // Callbacks are delivered through runOnUiThread, and the shared signal lets cancel
                // abort a request in flight.
                CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    request,
                    attempt.cancellation,
                    activity::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            Credential credential = response.getCredential();
                            if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType())) {
                                try {
                                    attempt.result = GoogleIdTokenCredential
                                        .createFrom(credential.getData())
                                        .getIdToken();
                                } catch (RuntimeException e) {
                                    // An empty string marks every failure, so callers cannot tell
                                    // a refusal from malformed data.
                                    attempt.result = "";
                                }
                            } else {
                                attempt.result = "";
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            attempt.result = "";
                        }
                    });
            } catch (RuntimeException e) {
                attempt.result = "";
            }
        });
    }

    public static String takeResult(String nonce) {
        Attempt attempt = attempts.get(nonce);
        if (attempt == null) return null;
        String result = attempt.result;
        // Also null when the result is set but cancel removed this attempt first; the two-argument
        // remove only removes this exact entry.
        return result != null && attempts.remove(nonce, attempt) ? result : null;
    }

    public static void cancel(String nonce) {
        Attempt attempt = attempts.remove(nonce);
        if (attempt != null) {
            attempt.cancellation.cancel();
        }
    }

    private static final class Attempt {
        final CancellationSignal cancellation = new CancellationSignal();
        /**
         * Volatile so a write on the UI thread is visible to takeResult on any thread.
         */
        volatile String result;
    }
}
