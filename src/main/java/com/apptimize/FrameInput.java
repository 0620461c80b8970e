package com.apptimize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * The incoming bytes of a WebSocket for {@link WebSocketFrameCodec}. Reads block; the end of the stream is an
 * {@link EOFException}.
 */
final class FrameInput {
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;
    private final InputStream in;

    FrameInput(InputStream in) {
        this.in = in;
    }

    int available() throws IOException {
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
        if (count > MAX_PAYLOAD) {
            throw new ProtocolException("Frame too large: " + count);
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
