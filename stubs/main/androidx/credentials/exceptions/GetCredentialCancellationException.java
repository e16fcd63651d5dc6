// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
