package com.draratro.snei.np.android.common;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteArrayUtils {

    /**
     * Converts an integer to a byte array.
     * 
     * @param value an integer
     * @param size size of returned byte array
     * @return a byte array
     */
    public static byte[] intToBytes(int value, int size) {
        // Big-endian, keeping only the low size bytes. For example, 0x01020304 with size 2 gives
        // {0x03, 0x04}.
        final byte[] result = new byte[size];
        for (int i = 0, temp = size; temp > 0; i++, temp--) {
            result[i] = (byte) ((value >> 8 * (temp - 1)) & 0xff);
        }
        return result;
    }

    /**
     * Converts hex String data to a byte array.
     * 
     * @param data hex String
     * @return a byte array converted from hex String
     */
    public static byte[] hexToBytes(String data) {
        // An odd-length string is padded with a trailing '0', so "abc" becomes {0xab, 0xc0}. A
        // null string throws NullPointerException.
        if ((data.length() % 2) != 0) {
            data += "0";
        }
        final int len = data.length();
        final byte[] buf = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buf[(i / 2)] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(
                    data.charAt(i + 1), 16));
        }
        return buf;
    }

    /**
     * Wraps the single padding byte as a one-byte pattern. With one byte the padding always fills
     * exactly: "ab", size 4 gives a, b, p, p.
     */
    public static byte[] toFixedBytes(String s, int size, byte padding) {
        final byte[] pattern = new byte[] {
            padding
        };
        return toFixedBytes(s, size, pattern);
    }

    public static byte[] toFixedBytes(String s, int size, byte[] padding) {
        final byte[] bytes = s.getBytes(Charset.defaultCharset());
        final ByteBuffer buffer = ByteBuffer.allocate(size);

        // When the string is too long, its last size bytes are kept. For example, "abcdef" with
        // size 4 gives "cdef".
        if (bytes.length >= size) {
            // truncate leading bytes string.
            buffer.put(bytes, bytes.length - size, size);
        } else {
            buffer.put(bytes);

            final int pad = size - bytes.length;
            // maintain same length of padding pattern.
            final int offset = (pad % padding.length);
            // Writes the whole pattern for each full repeat, then its first offset bytes. When pad
            // is a multiple of the pattern length, as with "ab", size 8 and pattern xyz, the result
            // is a, b, x, y, z, x, y, z.
            for (int i = 0; i < pad - offset; i += padding.length) {
                buffer.put(padding);
            }
            if (offset > 0) {
                buffer.put(padding, 0, offset);
            }
        }

        return (buffer.hasArray()) ? buffer.array() : null;
    }
}
