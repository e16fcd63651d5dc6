// Stand-in for Google Identity's googleid library (not served here): only the members this app calls.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String ID_TOKEN =
        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static Bundle toBundle(String idToken) {
        Bundle data = new Bundle();
        data.putString(ID_TOKEN, idToken);
        return data;
    }

    /** Throws IllegalArgumentException when the data holds no ID token. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data == null ? null : data.getString(ID_TOKEN);
        if (token == null) throw new IllegalArgumentException("no Google ID token in the data");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() {
        return idToken;
    }
}
