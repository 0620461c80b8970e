/*
 * Wraps an output stream and converts bytes as they pass through, either Base64-encoding them
 * (option bit 1 set) or decoding them, with optional line breaks (option bit 8). Bytes collect in
 * a small buffer until a full chunk of three (encode) or four (decode) is ready, and Base64Codec
 * then turns that chunk into output through the shared outBuffer. A trailing partial chunk is
 * written only by flushBuffer, which close runs before closing the wrapped stream and dropping the
 * buffers.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {

    /**
     * Raw option bits, passed to every Base64Codec call so the codec sees the same settings that
     * chose the lookup table.
     */
    private int options;

    /**
     * Per-byte table from Base64Codec for these options; decoding reads it to classify each
     * incoming byte.
     */
    private byte[] lookup;
    private static final String[] errors = new String[2];

    static {
        // Decodes the obfuscated string table.
        String s = "";
        // Fills errors in two passes: the first pass (substock -1) takes the default case, stores
        // slot 0 and resets substock to 0; the second takes case 0, stores slot 1, and the
        // increment to 1 ends the loop.
        int substock = -1;
        do {
            char[] charArray = s.toCharArray();
            int arrayLength = charArray.length;
            int i = 0;
            boolean loop = i < arrayLength;
            while (loop) {
                // Each character is XORed with a key that repeats every five positions, picked by
                // i % 5.
                charArray[i] ^= i % 5 != 1 ? i % 5 == 2 ? 79 : i % 5 == 3 ? 14 : i % 5 == 4 ? 66 : 20 : 41;
                loop = (++i < arrayLength);
            }
            switch(substock) {
                case 0:
                    errors[1] = new String(charArray).intern();
                    break;
                default:
                    errors[0] = new String(charArray).intern();
                    substock = 0;
                    s = "";
                    continue;
            }
            substock++;
            s = "";
        } while (substock < 1);
    }
    /**
     * Number of bytes now held in buffer, from 0 up to bufferSize; reset to 0 after each chunk is
     * written.
     */
    private int    bufferPos;
    private int    bufferSize;
    /**
     * Encoded characters written since the last newline; only consulted when breakLines is set.
     */
    private int    lineLength;
    private byte[]   outBuffer;


    private boolean breakLines;
    /**
     * When true, both write methods forward bytes untouched; the constructor sets it to false.
     */
    private boolean passThrough;
    private byte[] buffer;
    private boolean threeByte;

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        int dispatch = Base64Flags.counter;
        // Bit 8 turns on line breaking and bit 1 selects encoding; for example options 9 encodes
        // with breaks and options 0 decodes without.
        this.breakLines = (options & 8) != 0;
        this.threeByte  = (options & 1) != 0;
        // Encoding turns 3 input bytes into 4 characters, decoding turns 4 characters back into up
        // to 3 bytes, hence the chunk size.
        this.bufferSize = threeByte ? 3 : 4;
        this.buffer     = new byte[bufferSize];
        this.bufferPos  = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.outBuffer   = new byte[4];     // Small buffer holding converted data
        this.options = options;
        this.lookup         = Base64Codec.getLookup(options);
        if (Logger.toggled) {
            dispatch++;
            Base64Flags.counter = dispatch;
        }
    }

    @Override
    public void write(int b) throws IOException {
        int dispatch = Base64Flags.counter;
        if(passThrough){
            out.write(b);
            return;
        }

        if(threeByte) {
            buffer[bufferPos++] = (byte) b;
            if(bufferPos<bufferSize){
                return;
            }

            out.write(Base64Codec.encodeChunk(outBuffer, buffer, bufferSize, options));
            // Each full input chunk adds four characters, so with breakLines a newline follows
            // every 19th chunk (19 × 4 = 76).
            lineLength += 4;
            // break line at 76 chars
            if (breakLines && lineLength >= 76) {
                out.write('\n');
                lineLength = 0;
            }
            // reset the buffer
            bufferPos = 0;
            if (dispatch == 0) return;

        }


        // Masking with 0x7F keeps the table index within 0..127. Entries above -5 are buffered as
        // input, an entry of exactly -5 is dropped without output, and anything lower is rejected
        // below.
        if ( lookup[ b & 0x7F ] > -5 ) {
            buffer[ bufferPos++ ] = (byte)b;
            if(bufferPos<bufferSize){
                return;
            }
            // decodeChunk returns how many bytes of outBuffer it filled, so only that many are
            // written.
            int len = Base64Codec.decodeChunk( buffer, 0, outBuffer, 0, options );
            out.write(outBuffer, 0, len);
            // reset the buffer
            bufferPos = 0;
            if (dispatch == 0) return;
        }
        if(lookup[ b & 0x7F ] != -5){
            throw new IOException(errors[0]);
        }



    }

    @Override
    public void write(byte[] buff, int off, int len) throws IOException {
        int dispatch = Base64Flags.counter;
        if(passThrough){
            out.write(buff,off,len);
            return;
        }


        int i = 0;
        while(i<len){
            write(buff[off+i]);
            i++;
            if (dispatch != 0) return;
        }
    }

    /**
     * With an empty buffer nothing happens. In encode mode a leftover chunk of 1 or 2 bytes is
     * passed with its real length bufferPos rather than 3; leftover decode input throws
     * IOException.
     */
    public void flushBuffer() throws IOException {
        if(bufferPos>0){
            if(threeByte) {
                out.write(Base64Codec.encodeChunk(outBuffer, buffer, bufferPos, options));
                // reset the buffer
                bufferPos = 0;
                if (Base64Flags.counter == 0) return;
            }
            throw new IOException(errors[1]);
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the wrapped stream even when flushing throws; the fields are
        // nulled only after a clean close, after which the stream cannot be written again.
        try {
            flushBuffer();
        } finally {
            super.close();
        }
        buffer = null;
        out    = null;
    }
}
