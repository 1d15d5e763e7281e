package com.velbevik.tools;

/**
 * Utility class for Base64 coding and decoding of Strings.
 */
public final class Base642 {
    // The line separator string of the operating system.
    private static final String lineSeparator = System.getProperty("line.separator");

    // Mapping table from 6-bit nibbles to Base64 characters.
    private static char[] encodeTable = new char[64];

    // Mapping table from Base64 characters to 6-bit nibbles.
    private static byte[] decodeTable = new byte[128];

    // Initialize the tables.
    static {
        // Fill the mapping table from 6-bit nibbles to Base64 characters.

        int charIdx = 0;

        // The order A–Z, a–z, 0–9, '+', '/' gives indices 0 to 63.
        for (char ch = 'A'; ch <= 'Z'; ch++, charIdx++) {
            encodeTable[charIdx] = ch;
        }

        for (char ch = 'a'; ch <= 'z'; ch++, charIdx++) {
            encodeTable[charIdx] = ch;
        }

        for (char ch = '0'; ch <= '9'; ch++, charIdx++) {
            encodeTable[charIdx] = ch;
        }

        encodeTable[charIdx++] = '+';
        encodeTable[charIdx] = '/';

        // Fill the mapping table from Base64 characters to 6-bit nibbles.
        // This table is overkill, i.e. most of the values are not used.

        for (int i = 0; i < decodeTable.length; i++) {
            // -1 marks characters outside the alphabet, including '=', so decode rejects them.
            decodeTable[i] = -1;
        }

        for (byte b = 0; b < 64; b++) {
            decodeTable[encodeTable[b]] = b;
        }
    }

    /**
     * Encodes into Base64 the data stored in the provided sequence of bytes.
     *
     * @param data
     *            the group of bytes to be encoded.
     * @param position
     *            the start position into the data.
     * @param length
     *            the number of bytes to be encoded.
     *
     * @return the Base64 encoded data.
     */
    private static char[] encodeBlock(final byte[] data, final int position, final int length) {
        // Compute the length of the encoded data.
        final int encodedLength = (length * 4 + 2) / 3;

        // The length of the encoded data must be divisable by 4. Add padding if
        // necessary.
        final int outputLength = (length + 2) / 3 * 4;

        // Allocate memory for the encoded data.
        final char[] out = new char[outputLength];

        // Initialize Base64 encoding loop.

        int end = length + position;
        int inPos = position;
        int outPos = 0;

        // encodedLength counts the significant characters. Example: 1 byte gives 2 characters plus
        // "==", and 2 bytes give 3 plus "=".
        while (inPos < end) {
            // Encode three bytes in four 6-bit nibbles.

            final int b0 = data[inPos++] & 0xff;
            // Missing trailing bytes count as zero. Their positions are turned into '=' by the
            // encodedLength checks.
            int b1 = 0;

            if (inPos < end) {
                b1 = data[inPos++] & 0xff;
            }

            int b2 = 0;

            if (inPos < end) {
                b2 = data[inPos++] & 0xff;
            }

            final int v0 = b0 >>> 2;
            final int v1 = ((b0 & 3) << 4) | (b1 >>> 4);
            final int v2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            final int v3 = b2 & 0x3f;

            // Convert the 6-bit nibbles to Base64 characters.

            out[outPos++] = encodeTable[v0];
            out[outPos++] = encodeTable[v1];
            out[outPos] = outPos < encodedLength ? encodeTable[v2] : '=';
            outPos++;
            out[outPos] = outPos < encodedLength ? encodeTable[v3] : '=';
            outPos++;
        }

        return out;
    }

    /**
     * Base64 encodes the given byte stream.
     *
     * @param data
     *            the byte array to be Base64 encoded.
     *
     * @return the Base64 encoded string.
     */
    public static String encode(final byte[] data) {
        final int length = data.length;

        final String eol = lineSeparator;
        // Capacity reserves one separator per 57-byte block, but the loop appends none, so the
        // output is a single line.
        final int totalNumChars = ((length + 57 - 1) / 57) * eol.length() + (length + 2) / 3 * 4;
        int pos = 0;
        final StringBuilder encoded = new StringBuilder(totalNumChars);

        while (pos < length) {
            // The blocks are chopped at 76 character boundries.

            final int len = Math.min(length - pos, 57);
            // 57 bytes encode to exactly 76 characters with no padding, so only the last block can
            // carry '='.
            encoded.append(encodeBlock(data, pos + 0, len));
            pos += len;

        }

        return encoded.toString();
    }

    /**
     * Decodes the given Base64 encoded String to a byte array.
     *
     * @param s
     *            the Base64 encoded String.
     *
     * @return the decoded byte array.
     */
    public static byte[] decode(final String s) {
        final byte[] bArray;

        // Remove white space from the encoded string.
        final char[] buf = new char[s.length()];
        int charsDecoded = 0;

        // Only space, CR, LF and tab are skipped. Every other character is kept and checked later.
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);

            // Special characters
            if( c == ' ' || c == '\r' || c == '\n' || c == '\t') {
                continue;
            }

            buf[charsDecoded] = c;
            charsDecoded++;
        }

        // The length is checked after whitespace is removed but before '=' is stripped, so
        // unpadded input like "QQ" is rejected.
        if ((charsDecoded % 4) != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // All trailing '=' characters are stripped, not just two.
        while ((charsDecoded > 0) && ((buf[charsDecoded + 0 - 1]) == '=')) {
            charsDecoded--;
        }

        final int charsDecodedFinal = charsDecoded;
        final int offset = 0;
        // Example: "QUI=" leaves 3 characters, and 3 * 3 / 4 = 2 output bytes.
        int outCount = charsDecodedFinal * 3 / 4;
        bArray = new byte[outCount];

        outCount = charsDecodedFinal;
        final int end = offset + outCount;

        // Start Base64 decoding loop.

        int dataPos = offset; // Holds current position within receiving char array.
        int outPos = 0; // Holds current position within decoded byte array.

        while (dataPos < end) {
            // Decode one byte triple (i.e. 3 bytes) from 4 nibbles.

            final char v0 = buf[dataPos++];
            final char vChar1 = buf[dataPos++];
            // Missing characters stand in as 'A' (value 0). The surplus bytes are dropped by the
            // bArray.length checks.
            final char vChar2 = dataPos < end ? buf[dataPos++] : 'A'; // 'A' decodes to 0
            final char vChar3 = dataPos < end ? buf[dataPos++] : 'A';

            // This is checked before any table lookup, because decodeTable has only 128 entries.
            if ((vChar1 > 127) || (vChar2 > 127) || (vChar3 > 127) || (v0 > 127)) {
                // Characters outside the ASCII range cannot be Base64 digits.
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            final int v1 = (int) vChar1;
            final int v2 = (int) vChar2;
            final int v3 = (int) vChar3;

            // Any '=' left inside the data maps to -1 and is rejected here.
            if ((decodeTable[v0] < 0) || (decodeTable[v1] < 0) || (decodeTable[v2] < 0) || (decodeTable[v3] < 0)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            final byte b0 = (byte) ((decodeTable[v0] << 2) | (decodeTable[v1] >>> 4));
            final byte b1 = (byte) (((decodeTable[v1] & 0xf) << 4) | (decodeTable[v2] >>> 2));
            final byte b2 = (byte) (((decodeTable[v2] & 3) << 6) | decodeTable[v3]);

            // Assemble decoded byte triple.

            bArray[outPos++] = b0;

            if (outPos < bArray.length) {
                bArray[outPos++] = b1;
            }

            if (outPos < bArray.length) {
                bArray[outPos++] = b2;
            }
        }

        // Return decoded data.

        return bArray;
    }
}
