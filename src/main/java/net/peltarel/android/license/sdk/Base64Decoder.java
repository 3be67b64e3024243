/*
 * Decodes standard Base64 text into bytes. The static initializer builds the 64-character alphabet
 * and, from it, a reverse table indexed by ASCII code. decode uses that table to turn each group
 * of four characters into up to three bytes.
 */
package net.peltarel.android.license.sdk;

final class Base64Decoder {
    private static char[] ALPHABET;

    ////////////////////////
    // PRIVATE MEMBERS

    private static byte[] DECODE_TABLE;

    static {
        int pos;
        char c;

        // ALPHABET
        ALPHABET = new char[64];
        pos = 0;
        // The order A-Z, a-z, 0-9, '+', '/' sets each character's 6-bit value, so 'A' is 0 and '/'
        // is 63.
        for (c = 'A'; c <= 'Z'; c++) {
            ALPHABET[pos++] = c;
        }

        for (c = 'a'; c <= 'z'; c++) {
            ALPHABET[pos++] = c;
        }

        for (c = '0'; c <= '9'; c++) {
            ALPHABET[pos++] = c;
        }

        ALPHABET[pos++] = '+';
        ALPHABET[pos] = '/';

        // DECODE_TABLE
        int decodeTabLength = 128;
        DECODE_TABLE = new byte[decodeTabLength];

        // Every code that is not in the alphabet maps to -1, which decode treats as illegal; the
        // 128 entries cover ASCII only.
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }

        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    ////////////////////////
    // PRIVATE CONSTRUCTOR

    private Base64Decoder() {
    }

    ////////////////////////
    // PUBLIC METHODS

    public static byte[] decode(char[] encoded) {
        int fivePos = 0;
        int len = encoded.length;

        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Count '='s at end.
        while (len > 0 && encoded[len - 1] == '=') {
            len--;
        }

        // Example: "TWE=" strips to len 3, so the array holds 3 * 3 / 4 = 2 bytes.
        byte decoded[] = new byte[len * 3 / 4];
        int i = 0;

        while (i < len) {
            // First and second digits are required.
            char p = encoded[i++];
            char q = encoded[i++];
            // A missing third or fourth digit counts as 'A', value 0, and so adds no bits.
            char r = 'A';
            char s = 'A';

            // Third is optional.
            if (i < len) {
                r = encoded[i++];
            }

            // Fourth is optional.
            if (i < len) {
                s = encoded[i++];
            }

            // Checked before indexing, since the table has only 128 entries.
            if (p > 0x7F || q > 0x7F || r > 0x7F || s > 0x7F) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            byte a = DECODE_TABLE[p];
            byte b = DECODE_TABLE[q];
            byte c = DECODE_TABLE[r];
            byte d = DECODE_TABLE[s];

            if (a < 0 || b < 0 || c < 0 || d < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            decoded[fivePos++] = (byte) (a << 2 | b >>> 4);

            // For "TWE=", T=19, W=22 and E=4 give 19<<2 | 22>>>4 = 77, then (22 & 0x0F)<<4 | 4>>>2
            // = 97; the third byte is skipped because the array is already full.
            if (fivePos < decoded.length) {
                decoded[fivePos++] = (byte) ((b & 0x0F) << 4 | c >>> 2);
            }

            if (fivePos < decoded.length) {
                decoded[fivePos++] = (byte) ((c & 0x03) << 6 | d);
            }
        }

        return decoded;
    }

}
