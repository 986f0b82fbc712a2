package com.jd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 with the standard alphabet and '=' padding. The spaces that encode inserts are skipped by
 * decode.
 */
public class Base64Codec {

	 /**
     * Translates the specified byte array into BASE64 string.
     * A space is inserted after every 15 encoded groups.
     * 
     * @param buf
     *            the byte array (not null)
     * @return the translated BASE64 string (not null)
     */
    static public String encode(byte[] buf) {
        int size = buf.length;
        // The capacity is only a starting estimate. The output is about 4/3 of the input plus
        // spaces.
        StringBuffer sb = new StringBuffer(buf.length * 3 / 2);
        int end = size - 3;
        int groups = 0;
        int i = 0;
        // Handles whole 3-byte groups only. end = size - 3 keeps i + 2 in range.
        while (i <= end) {
            int tri = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8) | (buf[i + 2] & 0xFF);

            int mask = 0x3F;
            sb.append(alphabet[(tri >> 18) & mask]);
            sb.append(alphabet[(tri >> 12) & mask]);
            sb.append(alphabet[(tri >> 6) & mask]);
            sb.append(alphabet[tri & mask]);
            i += 3;

            // A space follows every 15th group, that is every 60 characters, because groups counts
            // 0 to 14.
            if (groups++ >= 14)
            {
            	sb.append(" ");
            	groups = 0;
            }
        }
        // Two leftover bytes give 3 characters plus "=", and one gives 2 plus "==". For example, 5
        // bytes give 8 characters.
        if (i == size - 2) {
            int tri = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8);
            sb.append(alphabet[(tri >> 18) & 0x3F]);
            sb.append(alphabet[(tri >> 12) & 0x3F]);
            sb.append(alphabet[(tri >> 6) & 0x3F]);
            sb.append("=");
        } else if (i == size - 1) {
            int tri = (buf[i] & 0xFF) << 16;
            sb.append(alphabet[(tri >> 18) & 0x3F]);
            sb.append(alphabet[(tri >> 12) & 0x3F]);
            sb.append("==");
        }
        return sb.toString();
    }

    /**
     * Translates the specified BASE64 string into a byte array.
     * 
     * @param s
     *            the BASE64 string (not null)
     * @return the byte array (not null)
     */
    static public byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            // The IOException is not kept as the cause.
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
            bos = null;
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static final char[] alphabet =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z')
            return c - 'A';
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 26;
        if (c >= '0' && c <= '9')
            return c - '0' + 26 + 26;
        switch (c) {
        case '+':
            return 62;
        case '/':
            return 63;
        // '=' decodes to 0, so padding adds no bits.
        case '=':
            return 0;
        default:
            // Any character outside the alphabet, '=' or whitespace fails here.
            throw new RuntimeException("unexpected code: " + c);
        }
    }

    /**
     * Decodes the given Base64 string into the given ouput stream.
     * 
     * @param s
     *            the string to decode (not null)
     * @param os
     *            the output stream (not null)
     * @throws IOException
     *             if an I/O error occurs
     */
    private static void decodeTo(String s, OutputStream os) throws IOException {
        int i = 0;
        int len = s.length();

        while (true) {
            // Skips every character up to ' ', including tabs and newlines, but only between
            // groups.
            while (i < len && s.charAt(i) <= ' ')
                i++;
            if (i == len)
                break;
            // Reads 4 characters at once, with no whitespace skipped inside a group. A group cut
            // short throws.
            int tri =
                (decodeChar(s.charAt(i)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));

            os.write((tri >> 16) & 255);
            // '=' in the third place yields 1 byte and in the fourth yields 2. Decoding stops
            // there, and anything after is ignored.
            if (s.charAt(i + 2) == '=')
                break;
            os.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            os.write(tri & 255);

            i += 4;
        }
    }

}
