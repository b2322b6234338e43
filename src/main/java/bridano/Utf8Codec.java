/*
 * Converts between Java strings and UTF-8 bytes. Encoding writes each char on its own, so each
 * half of a surrogate pair becomes three bytes, while decoding joins sequences above 0xFFFF into
 * surrogate pairs.
 */
package bridano;

final class Utf8Codec {
  public static byte[] encodeUtf8(String data) {
    int len = data.length();
    // Three bytes per char is the most any char needs here, so the buffer cannot overflow, and it
    // is trimmed to idx afterwards.
    byte[] buf = new byte[len * 3];
    int idx = 0;

    for (int i = 0; i < len; i++) {
      char ch;

      if ((ch = data.charAt(i)) <= 0x007f) { // up to 127
        buf[idx++] = (byte) ch;
      } else if (ch <= 0x07ff) { // up to 2047
        // For 'é' (0xE9) this gives 0xC3 and then 0xA9.
        buf[idx++] = (byte) (0xC0 | (ch >> 6));
        buf[idx++] = (byte) (0x80 | (ch & 0x3F));
      } else { // from 2048 upwards
        buf[idx++] = (byte) (0xE0 | (ch >> 12));
        buf[idx++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
        buf[idx++] = (byte) (0x80 | (ch & 0x3F));
      }
    }

    byte[] result = new byte[idx];
    System.arraycopy(buf, 0, result, 0, idx);

    return result;
  }

  public static String decodeUtf8(byte[] data) {
    int len = data.length;
    // A sequence yields two chars only when it spans at least four bytes, so len chars are always
    // enough.
    char[] buf = new char[len];
    int idx = 0;
    int leftBytes = -1;
    int currentChar = 0;

    for (int i = 0; i < len; i++) {
      byte byteValue;

      if (((byteValue = data[i]) & 0xC0) == 0x80) {
        currentChar = (currentChar << 6) | (byteValue & 0x3F);

        leftBytes--;

        if (leftBytes == 0) {
          if (currentChar > 0xFFFF) { // a four-byte sequence becomes a surrogate pair
            // For U+1F600 the high half is 0xD7C0 + 0x7D = 0xD83D and the low half is 0xDC00 |
            // 0x200 = 0xDE00.
            buf[idx++] = (char) (0xD7C0 + (currentChar >> 10));
            currentChar = 0xDC00 | (currentChar & 0x3FF);
          }
          buf[idx++] = (char) currentChar;
        }
      } else if ((byteValue & 0x80) == 0) {
        buf[idx++] = (char) byteValue;
      } else if ((byteValue & 0xE0) == 0xC0) {
        leftBytes = 1;
        currentChar = (byteValue & 0x1F);
      } else if ((byteValue & 0xF0) == 0xE0) {
        leftBytes = 2;
        currentChar = (byteValue & 0x0F);
      } else if ((byteValue & 0xF8) == 0xF0) {
        leftBytes = 3;
        currentChar = (byteValue & 0x07);
      } else if ((byteValue & 0xFC) == 0xF8) {
        leftBytes = 4;
        currentChar = (byteValue & 0x03);
      } else {
        leftBytes = 5;
        currentChar = (byteValue & 0x01);
      }
    }

    return new String(buf, 0, idx);
  }
}
