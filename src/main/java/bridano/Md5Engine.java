/*
 * Computes an MD5 hash in three stages: init() loads the start state, update() feeds bytes into a
 * 64-byte block that is compressed each time it fills, and finish() pads, appends the length and
 * copies the state into digest. finish() does not reset the state or the counters, so init() must
 * run before each new message.
 */
package bridano;

/**
 * MD5 message digest (RFC 1321). Each char passed to update() is taken as one byte (its low 8 bits);
 * getDigest() returns the state words A, B, C, D as unsigned 32-bit values.
 */
final class Md5Engine {

    /**
     * Four rotation amounts per round: step i uses SHIFTS[(i >> 4) * 4 + (i & 3)], so step 21
     * (round 1, i & 3 = 1) rotates by SHIFTS[5] = 9.
     */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };

    private static final int[] SINES = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
        0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
        0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
        0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
        0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
        0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
        0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
        0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    private final int[] state = new int[4];
    private final byte[] block = new byte[64];
    private final int[] words = new int[16];
    private int blockLength;
    private long byteCount;
    private final long[] digest = new long[4];

    public void init() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        blockLength = 0;
        byteCount = 0;
    }

    public void update(char[] data, int len) {
        for (int i = 0; i < len; i++) {
            updateByte((byte) (data[i] & 0xFF));
        }
    }

    private void updateByte(byte b) {
        block[blockLength++] = b;
        byteCount++;
        if (blockLength == 64) {
            transform();
            blockLength = 0;
        }
    }

    public void finish() {
        // The bit length is taken before padding, because updateByte also counts the padding
        // bytes; 3 data bytes give 24.
        long bits = byteCount << 3;
        updateByte((byte) 0x80);
        // Zeros fill the block up to 56 bytes; if the 0x80 byte lands past 56, as after 56 data
        // bytes, the loop runs on to 64, compresses that block and pads a fresh one to 56.
        while (blockLength != 56) {
            updateByte((byte) 0);
        }
        // The 64-bit length goes in lowest byte first and fills the block to 64, which triggers
        // the last transform.
        for (int i = 0; i < 8; i++) {
            updateByte((byte) (bits >>> (8 * i)));
        }
        for (int i = 0; i < 4; i++) {
            digest[i] = state[i] & 0xFFFFFFFFL;
        }
    }

    /**
     * The same array is returned each time and is overwritten by the next finish().
     */
    public long[] getDigest() {
        return digest;
    }

    private void transform() {
        for (int i = 0; i < 16; i++) {
            // Each word is built from four bytes, lowest byte first.
            words[i] = (block[i * 4] & 0xFF) | ((block[i * 4 + 1] & 0xFF) << 8)
                    | ((block[i * 4 + 2] & 0xFF) << 16) | ((block[i * 4 + 3] & 0xFF) << 24);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        // g picks the message word for each step; in round two, step 16 uses (5 * 16 + 1) & 15 =
        // 1.
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (b & d) | (c & ~d);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int t = a + f + SINES[i] + words[g];
            int s = SHIFTS[(i >> 4) * 4 + (i & 3)];
            a = d;
            d = c;
            c = b;
            b = b + ((t << s) | (t >>> (32 - s)));
        }
        // Adding back the starting values wraps modulo 2^32 through int overflow.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
