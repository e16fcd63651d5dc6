// Stand-in for androidx.credentials (not served here): a plain sign-in stand-in.
package androidx.credentials;

public abstract class CredentialOption {
}
