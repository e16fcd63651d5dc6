// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
    /** Packs a format support value; this stand-in has no adaptive or tunneling bits. */
    static int create(int formatSupport) {
        return formatSupport;
    }

    int supportsFormat(Format format) throws ExoPlaybackException;
}
