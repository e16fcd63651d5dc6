// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.common;

public final class Format {
    public static final int CUE_REPLACEMENT_BEHAVIOR_MERGE = 1;
    public static final int CUE_REPLACEMENT_BEHAVIOR_REPLACE = 2;

    public final String sampleMimeType;
    public final int cryptoType;
    public final int cueReplacementBehavior;

    private Format(Builder builder) {
        sampleMimeType = builder.sampleMimeType;
        cryptoType = builder.cryptoType;
        cueReplacementBehavior = builder.cueReplacementBehavior;
    }

    public static final class Builder {
        private String sampleMimeType;
        private int cryptoType = C.CRYPTO_TYPE_NONE;
        private int cueReplacementBehavior = CUE_REPLACEMENT_BEHAVIOR_REPLACE;

        public Builder setSampleMimeType(String value) { sampleMimeType = value; return this; }
        public Builder setCryptoType(int value) { cryptoType = value; return this; }
        public Builder setCueReplacementBehavior(int value) {
            cueReplacementBehavior = value;
            return this;
        }
        public Format build() { return new Format(this); }
    }
}
