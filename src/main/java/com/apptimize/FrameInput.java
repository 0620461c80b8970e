package com.apptimize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * The incoming bytes of a WebSocket for {@link WebSocketFrameCodec}. Reads block; the end of the stream is an
 * {@link EOFException}, after which {@link #available()} is -1.
 */
final class FrameInput {
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;
    private final InputStream in;
    private boolean ended;

    FrameInput(InputStream in) {
        this.in = in;
    }

    int available() throws IOException {
        return ended ? -1 : in.available();
    }

    byte readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            ended = true;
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
                ended = true;
                throw new EOFException();
            }
            done += n;
        }
        return bytes;
    }
}
