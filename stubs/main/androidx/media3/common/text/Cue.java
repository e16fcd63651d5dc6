// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.common.text;

import java.util.Objects;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }

    @Override public boolean equals(Object other) {
        return other instanceof Cue && Objects.equals(String.valueOf(text), String.valueOf(((Cue) other).text));
    }

    @Override public int hashCode() {
        return String.valueOf(text).hashCode();
    }

    @Override public String toString() {
        return String.valueOf(text);
    }
}
