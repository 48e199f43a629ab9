/*
 * Computes a SHA-1 digest of a string's bytes, taken in the platform default encoding, and returns
 * it as 40 hex digits. sha1 packs the bytes big-endian into 32-bit words, adds the padding and a
 * bit-length word, then runs the 80-step compression on each 16-word block using rotateLeft. The
 * five state words are then formatted by toHexWord.
 */
package unnamed;

public final class Sha1 {

    private static int rotateLeft(int value, int shift) {
        // Circular left rotation for shifts 1 to 31; >>> keeps the sign bit from being copied into
        // the vacated bits.
        return (value << shift) | (value >>> (32 - shift));
    }

    /**
     * Computes a SHA-1 hash of the string's bytes.
     *
     * @param   text  The string to be hashed.
     *
     * @return      the hash as 40 lowercase hex digits
     */
    public static final String sha1(String text) {
        byte[] s = text.getBytes();
        int K1 = 1518500249;
        int K2 = 1859775393;
        int K3 = -1894007588;
        int K4 = -899497514;

        /* Initialize the SHA */
        int h0 = 1732584193;
        int h1 = -271733879;
        int h2 = -1732584194;
        int h3 = 271733878;
        int h4 = -1009589776;

        /* Pad the input string */
        int bytecounter;
        bytecounter = s.length;
        // Sized in whole 16-word blocks with room for the 128 marker and the length word; e.g. 56
        // bytes give (64 >> 6) * 16 + 16 = 32 words (two blocks), while 55 bytes give 16.
        int[] m = new int[(bytecounter + 8 >> 6 /*to find out how many blocks*/) * 16 + 16/*default padding*/];

        int i;
        for (i = 0; i < bytecounter; i++) {
            // Byte i goes into word i / 4, with the first byte of each word in its top 8 bits.
            m[i >> 2] |= (s[i] & 0xff) << (24 - (i % 4) * 8);
        }
        // After the loop i equals the byte count, so the single 1 bit lands right after the last
        // byte.
        m[i >> 2] |= 128 << (24 - (i % 4) * 8);
        // Only the low 32 bits of the bit count are written; the word before it stays zero.
        m[m.length - 1] = bytecounter * 8; //simple way to find the length in bits.

        int[] w = new int[80];

        for (i = 0; i < m.length; i += 16) {
            int a = h0, b = h1, c = h2, d = h3, e = h4;
            int t;

            /* Do the shuffle */
            for (t = 0; t < 80; t++) {
                if (t < 16) {
                    w[t] = m[i + t];
                } else {
                    // Words 16 to 79 are expanded from earlier words of the same block, so w is
                    // refilled for every block.
                    w[t] = rotateLeft((w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]), 1);
                }

                int temp = rotateLeft(a, 5)
                        + e + w[t];

                // Each group of 20 steps uses its own constant and mixing function: choose,
                // parity, majority, then parity again.
                if (t < 20) {
                    temp += K1 + ((b & c) | ((~b) & d));
                } else if (t < 40) {
                    temp += K2 + (b ^ c ^ d);
                } else if (t < 60) {
                    temp += K3 + ((b & c) | (b & d) | (c & d));
                } else {
                    temp += K4 + (b ^ c ^ d);
                }

                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = temp;
            }

            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;

        }

        StringBuffer result = new StringBuffer();
        result.append(toHexWord(h0));
        result.append(toHexWord(h1));
        result.append(toHexWord(h2));
        result.append(toHexWord(h3));
        result.append(toHexWord(h4));

        return result.toString();
    }

    private static String toHexWord(int word) {
        String hexValue = Integer.toHexString(word);
        // Integer.toHexString drops leading zeros, so each word is padded back to 8 digits to keep
        // the output 40 characters long.
        while (hexValue.length() < 8) {
            hexValue = "0" + hexValue;
        }

        return hexValue;
    }
}
