package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * A WebSocket frame encoder/decoder responsible for parsing and building frames.
 */
public class WebSocketFrameCodec {
    private int opcode;
    private boolean fin;
    private boolean masked;
    private int payloadLength;
    private int lengthFieldSize;
    // 0: header byte, 1: length byte, 2: extended length, 3: mask key, 4: payload
    private int state;
    private byte[] maskKey = {};
    private byte[] payload = {};
    private WebSocketConnection connection;
    private boolean useMasking = true;
    private boolean disabled = false;
    // 0: no fragmented message, 1: fragmented text message, 2: fragmented binary message
    private int fragmentState;
    private ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();

    private static final List<Integer> validOpcodes = Arrays.asList(0x00, 0x01, 0x02, 0x08, 0x09, 0x0a);
    private static final List<Integer> dataOpcodes = Arrays.asList(0x00, 0x01, 0x02);
    private static final int OPCODE_MASK = 0x0f;
    private static final SecureRandom MASK_RANDOM = new SecureRandom();
    private static final String[] strings;

    static {
        String[] decoded = new String[10];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int currentStep = step;
            char[] source = encoded.toCharArray();
            int length = source.length;
            int position = 0;
            int remaining = length;
            char[] chars = source;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0 && position < remaining) {
                    char[] current = chars;
                    int charIndex = position;
                    while (true) {
                        char ch = current[charIndex];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 33;
                                break;
                            case 1:
                                key = 57;
                                break;
                            case 2:
                                key = 87;
                                break;
                            case 3:
                                key = 11;
                                break;
                            default:
                                key = 87;
                                break;
                        }
                        current[charIndex] = (char) (ch ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        current = chars;
                        charIndex = remaining;
                    }
                    phase = 1;
                    continue;
                }
                if (remaining <= position) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public WebSocketFrameCodec(WebSocketConnection connection) {
        this.connection = connection;
    }

    private static byte[] applyMask(byte[] data, byte[] key, int offset) {
        // XOR every byte in the input with the matching item in the key.

        if (key.length == 0) {
            return data;
        }

        for (int i= 0; i < data.length - offset; ++i) {
            data[offset + i] ^= key[i % 4];
        }

        return data;
    }

    public void readFrames(FrameInput frameInput) {
        // This is a state machine that parses WebSocket frames. The parsing state is kept in
        // fields, so a frame is processed piece by piece.
        //
        // readFrames delegates to a number of other functions which parse each part of the
        // frame. Each function sets the next state and is responsible for parsing enough bytes
        // to get to it.

        try {
            while (true) {
                if (frameInput.available() == -1) {
                    connection.listener().onClose(0, strings[9]);
                    return;
                }

                switch (this.state) {
                    // Parse the header byte
                    case 0:
                        this.parseHeaderByte(frameInput.readByte());
                        break;

                    // Parse the length byte
                    case 1:
                        this.parseLengthByte(frameInput.readByte());
                        break;

                    // Parse additional length field if necessary
                    case 2:
                        byte[] lengthBytes = frameInput.readBytes(this.lengthFieldSize);
                        this.readExtendedLength(lengthBytes);
                        break;

                    // Read the masking key
                    case 3:
                        this.maskKey = frameInput.readBytes(4);
                        this.state = 4;
                        break;

                    case 4:
                        // Parse the payload
                        this.payload = frameInput.readBytes(this.payloadLength);
                        this.processFrame();
                        this.state = 0;
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parse the header byte. That contains information about what type of frame is coming and
     * whether or not to expect more frames.
     *
     * @param headerByte Input byte
     */
    private void parseHeaderByte(byte headerByte) {
        // First Byte (1 Byte)
        // +-+-+-+-+-------+
        // |F|R|R|R| opcode|
        // |I|S|S|S|  (4)  |
        // |N|V|V|V|       |
        // | |1|2|3|       |
        // +-+-+-+-+-------+

        try {
            boolean rsv1 = (headerByte & 0x40) == 0x40;
            boolean rsv2 = (headerByte & 0x20) == 0x20;
            boolean rsv3 = (headerByte & 0x10) == 0x10;
            if (rsv1 || rsv2 || rsv3) {
                throw new ProtocolException(strings[2]);
            }

            this.fin = (headerByte & 0x80) == 0x80;
            this.opcode = headerByte & OPCODE_MASK;
            this.maskKey = new byte[]{};
            this.payload = new byte[]{};

            if (!validOpcodes.contains(this.opcode)) {
                throw new ProtocolException(strings[3]);
            }

            if (!dataOpcodes.contains(this.opcode) && !this.fin) {
                throw new ProtocolException(strings[4]);
            }

            this.state = 1;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parse the length byte. This contains data about the payload size and therefore how many
     * bytes are expected to be read for the payload.
     *
     * @param lengthByte Byte containing message length
     */
    private void parseLengthByte(byte lengthByte) {
        // Second Byte (1 Byte)
        // + - - - - - - - +
        // | M |  Length   |
        // | A |    (7)    |
        // | S |           |
        // | K |           |
        // + - + - - - - - +

        this.masked = (lengthByte & 0x80) == 0x80;
        this.payloadLength = lengthByte & 0x7f;

        // If the length is <= 125 `payloadLength` represents the actual length. Otherwise:
        // - 126 -> There will be an additional two bytes storing the length (16bit unsigned)
        // - 127 -> There will be an additional eight bytes storing the length (64bit unsigned)

        if (this.payloadLength < 0 || this.payloadLength > 0x7d) {
            this.lengthFieldSize = this.payloadLength == 0x7e ? 2 : 8;
            this.state = 2;
        } else {
            this.state = this.masked ? 3 : 4;
        }
    }

    private void readExtendedLength(byte[] lengthBytes) {
        // The extended length is a big-endian unsigned integer following the length byte

        this.payloadLength = this.bytesToLength(lengthBytes);
        this.state = this.masked ? 3 : 4;
    }

    public byte[] encodeBinary(byte[] data) {
        return frameBytes(data, 2, -1);
    }

    private byte[] frameBytes(byte[] data, int opcode, int closeCode) {
        return buildFrame(data, opcode, closeCode);
    }

    private byte[] buildFrame(Object data, int opcode, int closeCode) {
        if (this.disabled) {
            return null;
        }

        byte[] payload = data instanceof String
                ? this.stringToBytes((String) data)
                : (byte[]) data;

        // Frame Data
        // 1 byte: FIN + opcode (fragmentation is not supported)
        // 1 byte: MASK + payload length (<126, see below)
        // 2 or 8 bytes: extended payload length (only for payloads longer than 125 bytes)
        // 4 bytes: mask key if masking is enabled

        int closePayloadSize = closeCode > 0 ? 2 : 0;
        int payloadLength = payload.length + closePayloadSize;
        int payloadLengthBytes = payloadLength <= 0x7d
                ? 2
                : (payloadLength <= 0xffff ? 4 : 10);

        int headerSize = payloadLengthBytes + (this.useMasking ? 4 : 0);
        int finByte = this.useMasking ? 0x80 : 0;
        byte[] frame = new byte[headerSize + payloadLength];

        frame[0] = (byte) (0x80 | (byte) opcode);

        if (payloadLength <= 0x7d) {
            // The high bit flags masking, the low seven bits hold the payload length
            frame[1] = (byte) (finByte | payloadLength);
        } else if (payloadLength <= 0xffff) {
            frame[1] = (byte) (finByte | 0x7e);
            frame[2] = (byte) Math.floor(payloadLength / 0x100);
            frame[3] = (byte) (payloadLength & 0xff);
        } else {
            frame[1] = (byte) (finByte | 0x7f);
            frame[2] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 56)) & 0xff);
            frame[3] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 48)) & 0xff);
            frame[4] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 40)) & 0xff);
            frame[5] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 32)) & 0xff);
            frame[6] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 24)) & 0xff);
            frame[7] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 16)) & 0xff);
            frame[8] = (byte) ((int) Math.floor(payloadLength / Math.pow(2, 8)) & 0xff);
            frame[9] = (byte) (payloadLength & 0xff);
        }

        if (closeCode > 0) {
            frame[headerSize] = (byte) ((int) Math.floor(closeCode / 0x100) & 0xff);
            frame[headerSize + 1] = (byte) (closeCode & 0xff);
        }

        // Insert the payload
        System.arraycopy(payload, 0, frame, headerSize + closePayloadSize, payload.length);

        if (this.useMasking) {
            byte[] maskKey = new byte[4];
            MASK_RANDOM.nextBytes(maskKey);
            System.arraycopy(maskKey, 0, frame, payloadLengthBytes, maskKey.length);

            // Apply the mask to the payload
            frame = applyMask(frame, maskKey, headerSize);
        }

        return frame;
    }

    private void processFrame() {
        // A frame was fully read, and we can now process the payload data. This may result in:
        // - Reading the first fragment of a message
        // - Reading a continuation of a message
        // - Reading the last fragment of a message
        // - Reading an entire message
        // - Reading an entire control message
        //
        // If the message is split into multiple fragments, we buffer the fragments so that
        // calling code will only handle the full, reassembled message

        try {
            byte[] data = applyMask(this.payload, this.maskKey, 0);

            switch (this.opcode) {
                // Continuation frame
                case 0:
                    if (this.fragmentState == 0) {
                        throw new ProtocolException(strings[8]);
                    }

                    messageBuffer.write(data);

                    // If this was the final frame, reassemble the message and clear the buffer
                    if (this.fin) {
                        byte[] message = this.messageBuffer.toByteArray();
                        if (this.fragmentState == 1) {
                            connection.listener().onTextMessage(bytesToString(message));
                        } else {
                            connection.listener().onBinaryMessage(message);
                        }

                        this.resetMessageBuffer();
                    }

                    return;

                // Text frame
                case 1:
                    if (this.fin) {
                        // This is the only frame of a text message
                        connection.listener().onTextMessage(this.bytesToString(data));
                        return;
                    }

                    // This was the start of a fragmented message
                    this.fragmentState = 1;
                    messageBuffer.write(data);
                    return;

                // Binary frame
                case 2:
                    if (this.fin) {
                        // This is the only frame of a binary message
                        connection.listener().onBinaryMessage(data);
                        return;
                    }

                    // This was the start of a fragmented message
                    this.fragmentState = 2;
                    this.messageBuffer.write(data);
                    return;

                // Close frame
                case 8: {
                    // If data is at least two bytes long, it starts with a close status code
                    int closeStatus = data.length >= 2
                            ? (256 * (data[0] & 0xff) + (data[1] & 0xff))
                            : 0;
                    String closeReason = data.length > 2
                            ? bytesToString(copyFrom(data, 2))
                            : null;

                    connection.listener().onClose(closeStatus, closeReason);
                    return;
                }

                // Ping frame
                case 9: {
                    // Control frames carry at most 125 bytes
                    if (data.length > 125) {
                        throw new ProtocolException(strings[7]);
                    }

                    byte[] pongMessage = this.frameBytes(data, 10, -1);
                    connection.send(pongMessage);
                    return;
                }

                // Pong frame
                case 10:
                    // NO-OP
                    break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void resetMessageBuffer() {
        this.fragmentState = 0;
        this.messageBuffer.reset();
    }

    private String bytesToString(byte[] data) {
        try {
            return new String(data, strings[0]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] stringToBytes(String string) {
        try {
            return string.getBytes(strings[1]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private int bytesToLength(byte[] bytes) {
        try {
            long length = bytesToLong(bytes, 0, bytes.length);
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new ProtocolException(strings[6] + length);
            }

            return (int)length;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] copyRange(byte[] original, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        byte[] result = new byte[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    private byte[] copyFrom(byte[] original, int start) {
        return copyRange(original, start, original.length);
    }

    private static long bytesToLong(byte[] bytes, int offset, int length) {
        if (bytes.length < length) {
            throw new IllegalArgumentException(strings[5]);
        }

        long result = 0;

        for (int i = 0; i < length; ++i) {
            result += ((bytes[i + offset] & 0xFFL) << (8 * (length - 1 - i)));
        }

        return result;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
