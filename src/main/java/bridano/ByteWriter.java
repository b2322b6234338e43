package bridano;

/**
 * Interface of a writer which takes bytes from a buffer.
 */
interface ByteWriter {

    /**
     * Write bytes from the buffer.
     * @param buffer Buffer to take from
     * @param offset Offset from begin in buffer
     * @param length number of bytes to write.
     * @return result of the write
     */
    int write(byte[] buffer, int offset, int length);
}
