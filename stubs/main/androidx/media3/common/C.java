// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.common;

public final class C {
    private C() {}

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int CRYPTO_TYPE_NONE = 0;
    public static final int RESULT_NOTHING_READ = -3;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_FORMAT_READ = -5;
    public static final int FORMAT_HANDLED = 4;
    /**
     * Here FORMAT_UNSUPPORTED_SUBTYPE is 2 and FORMAT_UNSUPPORTED_DRM is 1, while media3 defines
     * SUBTYPE as 1 and DRM as 2.
     */
    public static final int FORMAT_UNSUPPORTED_SUBTYPE = 2;
    public static final int FORMAT_UNSUPPORTED_DRM = 1;
    public static final int FORMAT_UNSUPPORTED_TYPE = 0;
}
