// Stand-in for androidx.media3 (not served here): only the members this app calls.
package androidx.media3.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public ByteBuffer data;
    public long timeUs;
    private boolean endOfStream;

    public DecoderInputBuffer(int bufferReplacementMode) {
    }

    public void clear() {
        if (data != null) data.clear();
        timeUs = 0;
        endOfStream = false;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public void setEndOfStream() {
        endOfStream = true;
    }

    /** Makes room for {@code length} more bytes, replacing the buffer with a larger one. */
    public void ensureSpaceForWrite(int length) {
        int position = data == null ? 0 : data.position();
        if (data != null && data.remaining() >= length) return;
        ByteBuffer larger = ByteBuffer.allocate(position + length);
        if (data != null) {
            data.flip();
            larger.put(data);
        }
        data = larger;
    }

    public final void flip() {
        if (data != null) data.flip();
    }
}
