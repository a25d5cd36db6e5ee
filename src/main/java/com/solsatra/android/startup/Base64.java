/*
 * Converts between bytes and standard Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet with
 * '=' padding. encodeChars is the core encoder and decodeRange the core decoder; the other methods
 * adapt their inputs to these two. encodeWithSeparator splits the input into chunks that are
 * encoded separately, with a separator after each. Both lookup tables are built once in the static
 * initializer, and decoding rejects any character outside the alphabet with
 * IllegalArgumentException.
 */
package com.solsatra.android.startup;

/**
 * Base 64 encoder and decoder.
 */

public class Base64 {

    /**
     * System line separator
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * An array containing the symbols for the 64-character Base 64 radix.
     */
    private static final char[] alphabet = new char[64];
    
    /**
     * Maps a character to its index in <code>alphabet</code>, or -1 if it is not a Base 64 symbol.
     */
    private static final byte[] decodeTable;

    // static initializer for <code>alphabet</code> and <code>decodeTable</code>: fill in the values.
    static {
        int i = 0;
        int j;

        // upper-case letters
        for (j = 'A'; j <= 'Z'; j++) {
            alphabet[i++] = (char) j;
        }
        // lower-case letters
        for (j = 'a'; j <= 'z'; j++) {
            alphabet[i++] = (char) j;
        }
        // digits
        for (j = '0'; j <= '9'; j++) {
            alphabet[i++] = (char) j;
        }
        // puntuation
        alphabet[i++] = '+';
        alphabet[i++] = '/';

        // The table covers only codes 0–127, so decodeRange checks for larger chars before
        // indexing; every entry outside the alphabet, '=' included, stays −1.
        decodeTable = new byte[128];
        for (i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (i = 0; i < 64; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * Private constructor for Base64.
     */
    private Base64() {
    }

    /**
     * Encodes the specified source byte array.
     * 
     * @param input
     *            The byte array to be encoded
     * @param off
     *            Offset
     * @param len
     *            Lenght
     * @param wrapAt
     *            Blocks size
     * @param addTo
     *            Line separator
     * @return An encoded string
     */
    public static String encodeWithSeparator(byte[] input, int off, int len, int wrapAt, String addTo) {
        // Each line holds wrapAt*3/4 input bytes, e.g. 57 bytes for 76 characters; a wrapAt below
        // 2 gives 0 and is rejected. Each chunk is encoded on its own, so a per-line byte count
        // not divisible by 3 puts '=' padding inside the output.
        int tripletLen = (wrapAt * 3) / 4;

        if (tripletLen <= 0) {
            throw new IllegalArgumentException();
        }

        int blocks = (len + tripletLen - 1) / tripletLen;
        // This is only a capacity estimate for the builder. The separator is appended after every
        // chunk, the last one included, and empty input yields an empty string.
        int outputLen = ((len + 2) / 3) * 4 + (blocks * addTo.length());
        StringBuilder output = new StringBuilder(outputLen);

        int offset = off;
        int len_dep = len;
        while (offset < len + off) {
            int dataLen = Math.min(len_dep, tripletLen);
            char[] encoding = encodeChars(input, offset, dataLen);
            output.append(encoding);
            output.append(addTo);
            offset += dataLen;
            len_dep -= dataLen;
        }

        return output.toString();
    }

    /**
     * Base64 decoder
     * 
     * @param input
     * @return
     */
    public static byte[] decodeChars(char[] input) {
        return decodeRange(input, 0, input.length);
    }

    /**
     * Base64 decoder
     * 
     * @param input
     * @param off
     * @param len
     * @return
     */
    public static byte[] decodeRange(char[] input, int off, int len) {
        // input length must be multiple of 4
        if ((len % 4) != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // find and ignore padding characters '='
        while ((len > 0) && (input[len - 1 + off] == '=')) {
            // The length test runs before '=' is stripped, and then any number of trailing '=' are
            // removed, so "TWE=" leaves 3 symbols and outLen = 3*3/4 = 2 bytes.
            len--;
        }

        // calculate output length
        // every 4 input chars = 3 output bytes, minus the padding characters
        int outLen = ((len * 3) / 4);
        byte[] output = new byte[outLen];

        int loop = 0;
        for (int end = off + len; off < end;) {
            int i0;
            int i1;
            // A missing third or fourth symbol defaults to 'A', which decodes to 0 and fills the
            // unused low bits; the outLen checks below keep the bytes built from it out of the
            // result.
            int i2 = 'A';
            int i3 = 'A';

            i0 = input[off++];
            i1 = input[off++];
            if (off < end) {
                i2 = input[off++];
            }
            if (off < end) {
                i3 = input[off++];
            }

            // Chars above 127 would index past decodeTable, so they are rejected here, before the
            // lookup.
            if ((i0 > 127) || (i1 > 127) || (i2 > 127) || (i3 > 127)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];

            if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            // calculate the output bytes data (3)
            int o0 = (b0 <<2) | (b1 >>>4);
            int o1 = ((b1 & 0xf) <<4)  | (b2 >>> 2);
            int o2 = ((b2 & 3) <<6)  | b3;

            output[loop++] = (byte) o0;
            if (loop < outLen) {
                output[loop++] = (byte) o1;
            }
            if (loop < outLen) {
                output[loop++] = (byte) o2;
            }
        }
        return output;
    }
    
    /**
     * Reads a character array, ignoring white spaces and line breaks into a byte[] array.
     * 
     * @param source the string to trim space, tab, CR, LF from
     * @return the decoded byte[] array
     */
    public static byte[] decodeIgnoringWhitespace(String source) {
        // The array is sized for the whole string, but only the first inputIndex chars, with the
        // whitespace removed, are decoded, so the multiple-of-4 rule applies after spaces, tabs,
        // CR and LF are dropped.
        char[] input = new char[source.length()];
        
        int inputIndex = 0;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            // strip spaces, tabs and new lines
            if ((ch != ' ') && (ch != '\r') && (ch != '\n') && (ch != '\t')) {
                input[inputIndex++] = ch;
            }
        }
        return decodeRange(input, 0, inputIndex);
    }

    /**
     * Base64 decoder
     * 
     * @param source
     * @return
     */
    public static byte[] decodeToBytes(String source) {
        return decodeChars(source.toCharArray());
    }

    /**
     * Base64 encoder
     * 
     * @param input
     * @param off
     * @param len
     * @return
     */
    public static char[] encodeChars(byte[] input, int off, int len) {
        // outLen counts the real symbols, ceil(len*4/3), while the array is rounded up to whole
        // 4-char groups, and positions beyond outLen get '='. For 1 byte, outLen is 2 and the
        // group ends in "=="; for 2 bytes it is 3 and the group ends in a single '='.
        int outLen = ((len * 4) + 2) / 3;
        char[] output = new char[((len + 2) / 3) * 4];

        int b0 =0, b1 = 0, b2 = 0;
        int loop = 0;
        // off doubles as the read cursor; bytes past the end of the range count as 0 so that the
        // last group can be completed.
        for (int target = off + len; off < target;) {

            // Masking with 0xff turns the signed byte into 0–255, so the shifts below see the
            // unsigned value.
            b0 = input[off++] & 0xff;
            if (off < target) {
                b1 = input[off++] & 0xff;
            } else {
                b1 = 0;
            }
            if (off < target) {
                b2 = input[off++] & 0xff;
            } else {
                b2 = 0;
            }

            int o0 =(b0 >>> 2);
            int o1 =((b0 & 3) << 4) | (b1 >>> 4);
            int o2 =((b1 & 0xf) << 2) | (b2 >>>6);
            int o3 = (b2 & 0x3f);

            output[loop++] = (char) (alphabet[o0]);
            output[loop++] = (char) (alphabet[o1]);
            if (loop < outLen) {
                output[loop++] = (char) (alphabet[o2]);
            } else {
                output[loop++] = '=';
            }
            if (loop < outLen) {
                output[loop++] = (char) (alphabet[o3]);
            } else {
                output[loop++] = '=';
            }
        }

        return output;
    }

    /**
     * Encodes a Byte Mime source.
     * 
     * @param source
     *            The source byte string
     * @return An encoded byte string
     */
    public static String encodeMime(byte[] source) {
        // MIME style: 76-character lines, each followed by the platform line separator, the last
        // line included.
        return encodeWithSeparator(source, 0, source.length, 76, lineSeparator);
    }

    /**
     * Encodes the first <code>valid</code> bytes of a byte array.
     * 
     * @param input
     *            The source byte array
     * @param valid
     *            The number of bytes to encode
     * @return An encoded string
     */
    public static char[] encodeUpTo(byte[] input, int valid) {
        return encodeChars(input, 0, valid);
    }

    /**
     * Encodes a byte array.
     * 
     * @param input
     *            The source byte array to be encoded.
     * @return The encoded array.
     */
    public static char[] encodeAll(byte[] input) {
        return encodeChars(input, 0, input.length);
    }

    /**
     * Encode a string to a base 64 string
     * 
     * @param input
     *            A string to encode
     * @return the encoded string
     */
    public static String encodeString(String input) {
        // getBytes here, and new String in decodeString, use the platform default charset, so a
        // round trip needs the same charset on both sides.
        return new String(Base64.encodeAll(input.getBytes()));
    }

    /**
     * Decode a string from base 64 to a string
     * 
     * @param encodedString
     *            The string to decode
     * @return The decoded string
     */
    public static String decodeString(String encodedString) {
        return new String(decodeToBytes(encodedString));
    }
}
