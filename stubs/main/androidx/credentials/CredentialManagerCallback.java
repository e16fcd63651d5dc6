// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
