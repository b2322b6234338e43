package bridano;

/**
 * Interface of a reader which fills a buffer.
 */
interface ByteReader {

    /**
     * Read bytes into the buffer.
     * @param buffer Buffer to fill
     * @param offset Offset from begin in buffer
     * @param length number of bytes to read.
     * @return result of the read
     */
    int read(byte[] buffer, int offset, int length);
}
