/*
 * Wraps the stream in a PushbackInputStream so that available can wait for one byte and put it
 * back. It watches the two single-byte reads of each frame for a payload length of zero, so that
 * available stops waiting once only an empty payload remains.
 */
package com.apptimize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The incoming bytes of a WebSocket for {@link WebSocketFrameCodec}. Reads block; {@link #available()} answers -1
 * once the stream has ended, and a read past the end is an {@link EOFException}.
 */
final class FrameInput {
    private final PushbackInputStream in;
    /** Whether the next single byte is a frame's length byte: the codec reads single bytes only for a frame's first two. */
    private boolean lengthByteNext;
    /** The reads of byte arrays left up to and with an empty payload: its mask and itself; 0 when the payload has bytes. */
    private int readsToEmptyPayload;

    FrameInput(InputStream in) {
        this.in = new PushbackInputStream(in);
    }

    /**
     * Waits for the next byte: -1 at the end of the stream, else the count that can be read without blocking. Before a
     * payload of no bytes it waits for nothing, so that an empty frame is handled once its header is read.
     */
    int available() throws IOException {
        // Example: a masked empty frame's length byte 0x80 sets the count to 2, and reading the
        // four-byte mask lowers it to 1. Here the method returns 0 instead of blocking for a byte
        // that may never come.
        if (readsToEmptyPayload == 1) {
            return 0;
        }
        int b = in.read();
        if (b < 0) {
            return -1;
        }
        in.unread(b);
        // The count includes the pushed-back byte, so the result is at least 1.
        return in.available();
    }

    byte readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        // Low seven bits of zero mean length 0; the high bit means a mask precedes the payload,
        // which is one more array read.
        if (lengthByteNext && (b & 0x7f) == 0) {
            readsToEmptyPayload = (b & 0x80) != 0 ? 2 : 1;
        }
        lengthByteNext = !lengthByteNext;
        return (byte) b;
    }

    byte[] readBytes(int count) throws IOException {
        if (readsToEmptyPayload > 0) {
            readsToEmptyPayload--;
        }
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int n = in.read(bytes, done, count - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
        return bytes;
    }
}
