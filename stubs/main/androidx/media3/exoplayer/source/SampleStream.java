// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;

import java.io.IOException;

public interface SampleStream {
    /** Reads without consuming the sample. */
    int FLAG_PEEK = 1;
    /** Fills the buffer's flags and time, not its data. */
    int FLAG_OMIT_SAMPLE_DATA = 4;

    /** One of C.RESULT_NOTHING_READ, C.RESULT_FORMAT_READ or C.RESULT_BUFFER_READ. */
    @interface ReadDataResult {}

    void maybeThrowError() throws IOException;

    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);
}
