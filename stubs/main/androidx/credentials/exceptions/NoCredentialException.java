// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
