// Stand-in for androidx.media3 (not served here): only the members this app calls.
// Cue samples use this stand-in's own format: UTF-8 text whose first line is the duration in
// microseconds (empty for unset) and each further line one cue; an empty cue line is a cue with no
// text. For example "1500000\nHello\nWorld" is two cues shown for 1.5 s.
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CueDecoder {
    public CuesWithTiming decode(long startTimeUs, byte[] bytes, int offset, int length) {
        String[] lines = new String(bytes, offset, length, StandardCharsets.UTF_8).split("\n", -1);
        long durationUs = lines[0].isEmpty() ? C.TIME_UNSET : Long.parseLong(lines[0]);
        List<Cue> cues = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            cues.add(new Cue(lines[i].isEmpty() ? null : lines[i]));
        }
        return new CuesWithTiming(cues, startTimeUs, durationUs);
    }
}
