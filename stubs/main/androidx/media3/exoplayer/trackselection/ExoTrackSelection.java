// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.Format;

public interface ExoTrackSelection {
    Format getSelectedFormat();
}
