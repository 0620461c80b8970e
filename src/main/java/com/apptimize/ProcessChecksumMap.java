/*
 * A string-keyed map that is filled with four entries when it is created: a fixed constant, the
 * process name, and two checksums, msgChecksum and myChecksum, read from the outer object of the
 * given MismatchProcessList. The keys and the fixed value come from this class's decoded constant
 * table, so changing an index changes which field name carries which value.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessChecksumMap extends HashMap<String, Object> {
    final MismatchProcessList checksumContext;
    final String processName;
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    // Decodes the XOR-masked string constants.
    private static String decode(String encoded) {
        // The mask repeats every five characters; for example, index 6 uses case 1 (88). The
        // result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    ProcessChecksumMap(MismatchProcessList checksumContext, String processName) {
        this.checksumContext = checksumContext;
        this.processName = processName;
        // The checksums are read once here, so later changes to the outer object's fields are not
        // reflected in this map.
        this.put(strings[4], strings[2]);
        this.put(strings[3], this.processName);
        this.put(strings[0], this.checksumContext.outer.msgChecksum);
        this.put(strings[1], this.checksumContext.outer.myChecksum);
    }
}
