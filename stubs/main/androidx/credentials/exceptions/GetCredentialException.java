// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
