// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
