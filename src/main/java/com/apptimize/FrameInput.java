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

    FrameInput(InputStream in) {
        this.in = new PushbackInputStream(in);
    }

    /** Waits for the next byte: -1 at the end of the stream, else the count that can be read without blocking. */
    int available() throws IOException {
        int b = in.read();
        if (b < 0) {
            return -1;
        }
        in.unread(b);
        return in.available();
    }

    byte readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    byte[] readBytes(int count) throws IOException {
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
