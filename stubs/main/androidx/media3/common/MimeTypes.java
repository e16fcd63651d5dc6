// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_MEDIA3_CUES = "application/x-media3-cues";

    /** Text types are those of the "text" top-level type and the subtitle application types. */
    public static boolean isText(String mimeType) {
        if (mimeType == null) return false;
        return mimeType.startsWith("text/") || mimeType.equals(APPLICATION_MEDIA3_CUES)
            || mimeType.equals("application/x-subrip") || mimeType.equals("application/ttml+xml")
            || mimeType.equals("application/x-quicktime-tx3g") || mimeType.equals("application/pgs")
            || mimeType.equals("application/dvbsubs") || mimeType.equals("application/cea-608");
    }
}
