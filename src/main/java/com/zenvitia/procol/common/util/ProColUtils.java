package com.zenvitia.procol.common.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Conversions shared by the client and the server.
 */
public class ProColUtils {

    /**
     * Turns a Vector into text with one item a line.
     *
     * @param vector The items to write.
     * @return The items, each followed by a new line.
     */
    public static String vectorToString(Vector vector) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < vector.size(); i++) {
            // The last item also gets a newline: ["a", "b"] gives "a\nb\n", and an empty Vector
            // gives "". A null item is written as "null".
            buffer.append(vector.elementAt(i)).append("\n");
        }
        return buffer.toString();
    }

    /**
     * Reads text with one item a line back into a Vector of Strings.
     *
     * @param data The text as received.
     * @return The items, empty lines left out.
     */
    public static Vector dataStringToVector(byte[] data) {
        Vector vector = new Vector();
        // Bytes are decoded with the platform's default charset. Empty lines vanish, so "a\n\nb\n"
        // gives [a, b], and empty items do not survive a round trip. A "\r" stays part of its
        // item.
        StringTokenizer tokenizer = new StringTokenizer(new String(data), "\n");
        while (tokenizer.hasMoreTokens()) {
            vector.add(tokenizer.nextToken());
        }
        return vector;
    }

    /**
     * Writes an int as 4 bytes, most significant first.
     *
     * @param value The int to write.
     * @return The 4 bytes.
     */
    public static byte[] intToByteArray(int value) {
        // Each cast keeps the low 8 bits: 258 gives {0, 0, 1, 2}, and -1 gives {-1, -1, -1, -1}.
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
