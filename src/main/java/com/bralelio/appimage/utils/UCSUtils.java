/*
 * Unpacks bytes from an int array into a byte buffer and decodes them as UTF-8.
 */
package com.bralelio.appimage.utils;

import java.nio.charset.Charset;

public class UCSUtils {
    // The last input element holds the number of bytes to decode.
    public static String fromUCS15(int[] input) {
        // The buffer is twice the byte count, but only the first count bytes are filled and
        // decoded.
        byte[] data = new byte[input[input.length-1]*2];
        int len = 0;
        for (int i = 0, c = 1, m = 0; i < input[input.length-1]; i++, c++) {
            if (i > 0 && i%4 == 0)
                m++; // mark we target the next input block

            int flipping = (m - (m-1)*2) * -1;
            int ea = i%4;

            int va;

            if (flipping%2 == 0) {
                // For even m, bytes 0 to 3 of the block come from four successive ints, each
                // shifted by 8 times its index.
                int pos = m * 2 + ea;
                int shift = 8 * ea;
                va = (input[pos] >> shift) & 0xff;
            } else if (i+1 > m - c) {
                int pos = (m-1)*2 + ea;
                int shift = 24 - 8*ea;
                va = (input[pos] >> shift) & 0xff;
            } else {
                int pos = (m+1)*4 + ea;
                int shift = 32 - 14*ea;
                va = (input[pos] >> shift) & 0xff;
            }

            len++;
            data[i] = (byte)va;
        }

        return new String(data, 0, len, Charset.forName("UTF-8"));
    }
}
