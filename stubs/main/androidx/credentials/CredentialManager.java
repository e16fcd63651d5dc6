// Stand-in for androidx.credentials' CredentialManager (not served here) and the sign-in provider
// behind it: a plain sign-in stand-in with no account and no network. A request holding a
// GetSignInWithGoogleOption is answered, through the given executor, with a Google ID token
// credential whose token is an unsigned JWT naming the option's server client id and nonce; a
// cancelled signal is answered with a cancellation error, any other request with no credential.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException("sign-in cancelled"));
                return;
            }
            for (CredentialOption option : request.getCredentialOptions()) {
                if (option instanceof GetSignInWithGoogleOption) {
                    Bundle data = GoogleIdTokenCredential.toBundle(
                        idToken((GetSignInWithGoogleOption) option));
                    callback.onResult(new GetCredentialResponse(new CustomCredential(
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                    return;
                }
            }
            callback.onError(new NoCredentialException("no credential for this request"));
        });
    }

    private static String idToken(GetSignInWithGoogleOption option) {
        try {
            JSONObject payload = new JSONObject()
                .put("aud", option.getServerClientId())
                .put("nonce", option.getNonce() == null ? JSONObject.NULL : option.getNonce())
                .put("iat", System.currentTimeMillis() / 1000);
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString())
                + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
