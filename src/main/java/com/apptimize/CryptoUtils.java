/*
 * Provides byte and text helpers for an SDK: stream reading, GZIP compression, hex formatting,
 * public-key encryption of strings, order-independent digests of string lists, and Adler32
 * checksums of nested collections, maps and values. Encryption runs encrypt, then cryptBlocks,
 * then concat, and Base64Text gives a printable result. checksum and mapChecksum call each other
 * to reach any depth, and updateChecksum feeds each combined long to Adler32. Charset names,
 * algorithm names, a format pattern and log messages all come from the static strings table, and
 * log calls use tag; the static block fills both before any method runs.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {

    /**
     * Indexed by position: entries 2, 4, 5 and 12 serve as charset names, 1, 8 and 10 as algorithm
     * names, 7 as a format pattern, 13 as the text hashed for null, and the rest as log messages.
     */
    private static final String[] strings;
    private static final String tag;
    /**
     * X.509-encoded key bytes that encrypt parses on every call; the array is public and can be
     * changed in place.
     */
    public static final byte[] publicKey;

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 and closes it; checked
     * IOExceptions pass through sneakyThrow undeclared, so gunzipToString sees them as thrown.
     */
    public static byte[] readStream(InputStream inputStream) {
        try {
            int flag = ControlFlags.mode;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    if (flag != 0) {
                        break;
                    }
                }
                inputStream.close();
                return outputStream.toByteArray();
            }
            finally {
                inputStream.close();
                outputStream.close();
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any failure, including an unknown charset name, is rethrown unchecked through sneakyThrow
     * rather than caught.
     */
    public static byte[] gzip(String text) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bytes = text.getBytes(strings[4]);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            try {
                gzipOutputStream.write(bytes);
            }
            finally {
                gzipOutputStream.close();
                outputStream.close();
            }
            // This read must follow the finally block, because closing the GZIP stream writes the
            // last compressed data and the trailer; reading earlier would give truncated output.
            return outputStream.toByteArray();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decompresses by reading through readStream; the GZIPInputStream constructor already throws
     * IOException if the bytes lack a GZIP header.
     */
    public static String gunzipToString(byte[] compressed) throws IOException {
        GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressed));
        byte[] bytes = CryptoUtils.readStream(gzipInputStream);
        return new String(bytes, strings[5]);
    }

    /**
     * Appends one formatted piece per byte in order; an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : bytes) {
            stringBuilder.append(String.format(strings[7], new Object[]{value}));
        }
        return stringBuilder.toString();
    }

    /**
     * Parses the stored key, encrypts the text bytes block by block and Base64-encodes the joined
     * result; on any security or encoding failure it logs and returns an empty string instead of
     * throwing.
     */
    public static String encrypt(String text) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[10]);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(CryptoUtils.publicKey));
            Cipher cipher = Cipher.getInstance(strings[8]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] plain = text.getBytes(strings[12]);
            byte[] encrypted = CryptoUtils.cryptBlocks(plain, Cipher.ENCRYPT_MODE, cipher);
            return Base64Text.encode(encrypted);
        }
        catch (GeneralSecurityException e) {
            Logger.error(tag, strings[11], e);
            return "";
        }
        catch (UnsupportedEncodingException e) {
            Logger.error(tag, strings[9], e);
            return "";
        }
    }

    // Runs the input through the cipher in blocks of 100 bytes (mode 1) or 128 bytes otherwise.
    private static byte[] cryptBlocks(byte[] input, int cipherMode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        int flag = ControlFlags.mode;
        byte[] output = new byte[0];
        // Example for 250 input bytes when encrypting: positions 0 to 99 fill the first block, at
        // 100 it is finished and another 100-byte block starts, at 200 only 50 bytes remain so a
        // 50-byte block starts, and at 250 the loop ends and the last block goes through doFinal,
        // giving three doFinal outputs.
        int blockSize = cipherMode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] block = new byte[blockSize];
        int position = 0;
        do {
            // Checked before the boundary test, so input of exactly 100 bytes gives one block, not
            // an extra empty one; empty input sends one block of blockSize zero bytes through
            // doFinal.
            if (position >= input.length) {
                return CryptoUtils.concat(output, cipher.doFinal(block));
            }
            // Sizing the new block to the bytes left keeps zero filler out of the last doFinal
            // call.
            if (position > 0 && position % blockSize == 0) {
                output = CryptoUtils.concat(output, cipher.doFinal(block));
                int size = blockSize;
                if (position + blockSize > input.length) {
                    size = input.length - position;
                }
                block = new byte[size];
            }
            block[position % blockSize] = input[position];
            ++position;
        } while (flag == 0);
        return CryptoUtils.concat(output, cipher.doFinal(block));
    }

    /**
     * Always allocates a new array, first's bytes then second's, and leaves both inputs unchanged.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * The TreeSet merges the non-null lists, drops duplicates and sorts, so the hash does not
     * depend on list order or on which list held a string; a null element makes TreeSet throw
     * NullPointerException, which is not caught.
     */
    public static String digestSorted(List<String> first, List<String> second, List<String> third, List<String> fourth) {
        try {
            SortedSet<String> sortedSet = new TreeSet<String>();
            if (first != null) {
                sortedSet.addAll(first);
            }
            if (second != null) {
                sortedSet.addAll(second);
            }
            if (third != null) {
                sortedSet.addAll(third);
            }
            if (fourth != null) {
                sortedSet.addAll(fourth);
            }
            MessageDigest messageDigest = MessageDigest.getInstance(strings[1]);
            for (String entry : sortedSet) {
                // Two zero bytes go before each entry so that split points count: ["ab"] hashes 00
                // 00 a b but ["a","b"] hashes 00 00 a 00 00 b.
                messageDigest.update((byte)0);
                messageDigest.update((byte)0);
                messageDigest.update(entry.getBytes(strings[2]));
            }
            byte[] digest = messageDigest.digest();
            return CryptoUtils.toHex(digest);
        }
        catch (NoSuchAlgorithmException e) {
            Logger.warn(tag, strings[3], e);
            return "";
        }
        catch (UnsupportedEncodingException e) {
            Logger.warn(tag, strings[0], e);
            return "";
        }
    }

    // Whole-number floating point values become longs so they hash like integers.
    private static Object normalizeNumber(Object value) {
        if (value instanceof Double) {
            double doubleValue = (Double)value;
            // Casting to long and comparing back finds a zero fraction: 3.0 becomes 3L, whose text
            // "3" matches the Integer 3, while 2.5 is kept.
            if (doubleValue == (long)doubleValue) {
                return (long)doubleValue;
            }
            if (ControlFlags.mode == 0) {
                return value;
            }
        }
        if (!(value instanceof Float)) return value;
        float floatValue = ((Float)value).floatValue();
        if (floatValue != (long)floatValue) return value;
        return (long)floatValue;
    }

    /**
     * Collections XOR their elements' checksums, so [1,2] and [2,1] match; an empty collection and
     * one holding two equal elements both combine to 0. Other values hash their toString bytes in
     * the platform default charset, and the result is Adler32's 32-bit value as a long.
     */
    public static long checksum(Object value) {
        int flag = ControlFlags.mode;
        Adler32 adler32 = new Adler32();
        if (value instanceof Collection) {
            long combined = 0L;
            for (Object element : (Collection<?>)value) {
                combined = CryptoUtils.checksum(element) ^ combined;
                if (flag != 0) {
                    break;
                }
            }
            CryptoUtils.updateChecksum(adler32, combined);
            if (flag == 0) return adler32.getValue();
        }
        if (value instanceof Map) {
            CryptoUtils.updateChecksum(adler32, CryptoUtils.mapChecksum((Map<?, ?>)value));
            if (flag == 0) return adler32.getValue();
        }
        if (value == null) {
            adler32.update(strings[13].getBytes());
            if (flag == 0) return adler32.getValue();
        }
        adler32.update(CryptoUtils.normalizeNumber(value).toString().getBytes());
        return adler32.getValue();
    }

    /**
     * Each entry hashes its key checksum then its value checksum, so swapping a key and its value
     * changes the result; entries are XORed so map order does not matter, and an empty map gives
     * 0.
     */
    public static long mapChecksum(Map<?, ?> map) {
        int flag = ControlFlags.mode;
        long combined = 0L;
        Adler32 adler32 = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            long keyChecksum = CryptoUtils.checksum(entry.getKey());
            CryptoUtils.updateChecksum(adler32, keyChecksum);
            CryptoUtils.updateChecksum(adler32, CryptoUtils.checksum(entry.getValue()));
            combined ^= adler32.getValue();
            // Resetting makes each entry's hash start fresh instead of carrying earlier entries.
            adler32.reset();
            if (flag != 0) {
                break;
            }
        }
        return combined;
    }

    public static void updateChecksum(Checksum checksum, long value) {
        // ByteBuffer writes big-endian by default, so the same long always feeds the same 8 bytes.
        byte[] bytes = ByteBuffer.allocate(8).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * Does nothing unless DebugFlags.enabled; the output is discarded, and a value that cannot be
     * serialized is logged as a warning instead of thrown.
     */
    public static void verifySerializable(Object value) {
        if (DebugFlags.enabled) {
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(new ByteArrayOutputStream());
                objectOutputStream.writeObject(value);
                return;
            }
            catch (IOException e) {
                Logger.warn(tag, strings[6], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at runtime; the RuntimeException return
        // type lets callers write throw sneakyThrow(...) so the compiler sees the method end.
        throw (T) thrown;
    }

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[14];
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                // The XOR mask repeats every five characters, chosen by position % 5.
                switch (position % 5) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[position] = (char)(chars[position] ^ mask);
                ++position;
            }
            // Interned so equal strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Every log call in this class uses this tag.
        tag = CryptoUtils.class.getSimpleName();
        byte[] keyBytes = new byte[]{};
        publicKey = keyBytes;
    }
}
