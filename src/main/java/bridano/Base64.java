/*
 * Standard Base64 codec using '+', '/' and '=' padding. The static block builds the 64-character
 * alphabet and a 128-entry reverse table in which every non-alphabet ASCII code maps to -1.
 * Encoding packs each 3-byte group into four 6-bit indexes, and decoding reverses this after
 * stripping trailing padding.
 */
package bridano;

public final class Base64 {
	private static char[] alphabet;
	private static byte[] decodeTable;


	static {
		alphabet = new char[64];
		int i = 0;
		char c = 'A';
		for (; c <= 'Z';) alphabet[i++] = c++;
		c = 'a';

		for (; c <= 'z';) alphabet[i++] = c++;
		c = '0';

		for (; c <= '9';) alphabet[i++] = c++;
		alphabet[i++] = '+';
		alphabet[i] = '/';

		decodeTable = (new byte[128]);
		for (int u = 0; u < decodeTable.length; u++) decodeTable[u] = -1;
		for (int u = 0; u < 64; u++) decodeTable[alphabet[u]] = (byte) u;
	}


	/**
	 * The bytes come from the platform default charset.
	 */
	public static String encodeString(String s) {
		return new String(encode(s.getBytes()));
	}


	public static char[] encode(byte[] s) {
		return encode(s, s.length);
	}


	public static char[] encode(byte[] s, int s_len) {
		// dLen counts the chars that carry data; for 2 input bytes it is (8+2)/3 = 3 inside a
		// 4-char block, so the fourth char becomes '='.
		int dLen = ((s_len * 4) + 2) / 3;
		char out[] = new char[((s_len + 2) / 3) * 4];
		for (int i = 0, index = 0; i < s_len;) {
			int i0 = s[i++] & 0xff;
			int i1 = i < s_len ? s[i++] & 0xff : 0;
			int i2 = i < s_len ? s[i++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[index++] = alphabet[o0];
			out[index++] = alphabet[o1];
			out[index] = index < dLen ? alphabet[o2] : '=';
			index++;
			out[index] = index < dLen ? alphabet[o3] : '=';
			index++;
		}

		return out;
	}


	public static String decodeToString(String s) {
		return new String(decode(s));
	}


	public static byte[] decode(String s) {
		return decodeChars(s.toCharArray());
	}


	private static byte[] decodeChars(char[] s) {
		int s_len = s.length;
		// Only trailing '=' is stripped; any other '=' hits a -1 table entry and throws. Empty
		// input returns an empty array.
		if (s_len % 4 != 0) throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		while (s_len > 0 && s[s_len - 1] == '=') {
			s_len--;
		}
		// With padding gone, 3 kept chars give 3*3/4 = 2 bytes; missing chars in the last group
		// read as 'A' (value 0), and the index checks stop extra bytes from being written.
		int dLen = (s_len * 3) / 4;
		byte out[] = new byte[dLen];
		for (int i = 0, index = 0; i < s_len;) {
			char c0 = s[i++];
			char c1 = s[i++];
			char c2 = i < s_len ? s[i++] : 'A';
			char c3 = i < s_len ? s[i++] : 'A';
			// Codes above 127 are rejected before indexing, so decodeTable is never indexed out of
			// range.
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int i0 = decodeTable[c0];
			int i1 = decodeTable[c1];
			int i2 = decodeTable[c2];
			int i3 = decodeTable[c3];
			if (i0 < 0 || i1 < 0 || i2 < 0 || i3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int o0 = (i0 << 2) | (i1 >>> 4);
			int o1 = ((i1 & 0xf) << 4) | (i2 >>> 2);
			int o2 = ((i2 & 3) << 6) | i3;
			out[index++] = (byte) o0;
			if (index < dLen) {
				out[index++] = (byte) o1;
			}
			if (index < dLen) {
				out[index++] = (byte) o2;
			}
		}

		return out;
	}
}
