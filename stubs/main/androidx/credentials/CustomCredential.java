// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
