package bridano;

/**
 * Reads CRLF-terminated lines from a resource through a 1024-char buffer, doubled for each longer
 * line. bufferLength set to -1
 * marks end of stream, after which readLine returns false until open is called again.
 */
final class LineReader2 {
  private Utf8Reader decoder = new Utf8Reader();
  private ResourceReader resource = new ResourceReader();

  private char[] buffer;
  private int capacity;
  private int bufferStart = 0;
  private int bufferLength = 0;

  public LineReader2() {
    this(1024);
  }

  private LineReader2(int capacity) {
    this.capacity = capacity;
    buffer = new char[capacity];
  }

  public final int open(String uri) {
    int status;

    close();

    if ((status = resource.open(uri)) != 0) {
      return status;
    }

    decoder.setSource(resource);
    // Resetting here drops leftovers from a previous file and clears the -1 end marker.
    bufferLength = 0;
    bufferStart = 0;

    return 0;
  }

  public final void close() {
    resource.close();
  }

  final boolean readLine(String[] result) {
    result[0] = new String();
    boolean found = false;

    while (bufferLength >= 0) {
      int idx;
      int newStart;

      if ((idx = indexOfCrlf(buffer, bufferStart, bufferLength)) != -1) {
        // cr/lf found
        result[0] = new String(buffer, bufferStart, idx - bufferStart);
        found = true;

        // Both '\r' and '\n' are skipped. A lone '\r' or '\n' stays part of the line.
        newStart = idx + 2; // skip cr/lf
        bufferLength -= newStart - bufferStart;
        bufferStart = newStart;

        break;
      } else if (bufferStart > 0) {
        // no cr/lf yet, move remaining characters down to start
        System.arraycopy(buffer, bufferStart, buffer, 0, bufferLength);
        bufferStart = 0;
      }

      if (bufferLength == capacity) {
        // a full buffer without cr/lf holds part of a longer line: make room for the rest
        char[] larger = new char[capacity *= 2];
        System.arraycopy(buffer, 0, larger, 0, bufferLength);
        buffer = larger;
      }

      int charsRead;
      if ((charsRead = decoder.read(buffer, bufferLength, capacity - bufferLength)) > 0) {
        // got some characters
        bufferLength += charsRead;
      } else {
        // no more data available or stream has failed
        if (bufferLength > 0) {
          // Text after the last CRLF is returned as a final line.
          result[0] = new String(buffer, bufferStart, bufferLength);
          found = true;
        }

        bufferLength = -1;
        break;
      }
    }

    return found;
  }

  /**
   * A '\r' in the last position is not matched, so a CRLF split across two reads is found once the
   * '\n' arrives.
   */
  private static int indexOfCrlf(char[] chars, int offset, int count) {
    for (int i = offset; i < (offset + count); i++) {
      if (chars[i] == '\r') {
        if (i + 1 < (offset + count)) {
          if (chars[i + 1] == '\n') {
            return i;
          }
        }
      }
    }

    return -1;
  }
}
