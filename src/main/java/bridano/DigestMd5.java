/*
 * Computes the SASL DIGEST-MD5 response value as a lowercase hex string. computeResponse hashes
 * user, realm and password, then appends ":nonce:cnonce" to the raw 16 digest bytes to form A1. It
 * builds A2 from the qop and the digest URI. It returns the hex MD5 of hex(MD5(A1)), nonce, nonce
 * count, cnonce, qop and hex(MD5(A2)), joined by colons.
 */
package bridano;

final class DigestMd5 {

    private static long[] md5Digest(String string) {
        return md5DigestChars(string.toCharArray());
    }

    private static long[] md5DigestChars(char[] chars) {
        Md5Engine digest = new Md5Engine();

        digest.init();
        digest.update(chars, chars.length);
        digest.finish();

        return digest.getDigest();
    }

    private static long[] md5DigestPair(String name, String value) {
        return md5Digest(name + ":" + value);
    }

    /**
     * Reads four 32-bit words low byte first and writes each byte as two hex digits, so the result
     * is always 32 characters; a byte of 10 becomes "0a".
     */
    private static String toHex(long[] words) {
        long val = 0;
        StringBuffer md5Hex = new StringBuffer();

        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 32; j += 8) {
                val = ((words[i] >>> j) & 0xff);
                if (val < 16)
                    md5Hex.append("0" + Long.toString(val, 16));
                else
                    md5Hex.append(Long.toString(val, 16));
            }

        return md5Hex.toString();
    }

    /**
     * The 16 digest bytes are laid out in the same low-byte-first order that toHex uses, followed
     * by the given chars.
     */
    private static char[] concatBytes(long[] words, char[] chars) {
        char[] result = new char[words.length * 4 + chars.length];
        char cur;
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 32; j += 8) {
                cur = (char) ((words[i] >>> j) & 0xff);
                result[i * 4 + j / 8] = cur;
            }
        for (int i = 0; i < chars.length; ++i)
            result[words.length * 4 + i] = chars[i];
        return result;
    }

    public static String computeResponse(String user, String realm,
            String password, String nonce, String cnonce, String qop,
            String digesturi, String noncecount) {
        String A2;
        long[] digest;
        char[] A1;
        long[] digestBytes;

        digest = md5Digest(user + ":" + realm + ":" + password);
        A1 = concatBytes(digest, (":" + nonce + ":" + cnonce).toCharArray());

        A2 = "";
        // Any qop other than the three listed leaves A2 empty.
        if (qop.equals("auth")) {
            A2 += "AUTHENTICATE:" + digesturi;
        } else if (qop.equals("auth-int") ||
                qop.equals("auth-conf")) {
            A2 += "AUTHENTICATE:" + digesturi +
                    ":00000000000000000000000000000000";
        }

        digestBytes = md5DigestChars(A1);
        digestBytes = md5DigestPair(toHex(digestBytes), nonce + ":" +
                noncecount + ":" +
                cnonce + ":" +
                qop + ":" +
                toHex(md5Digest(A2)));

        return toHex(digestBytes);
    }
}
