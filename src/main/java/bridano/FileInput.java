/*
 * Reads bytes from a file through a file connection. open connects and opens the input stream,
 * read passes calls through, and close releases both. Errors are turned into -1 return codes
 * instead of exceptions.
 */
package bridano;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileInput
implements ByteReader {
    private InputStream stream = null;
    private FileConnection conn = null;

    public FileInput() {
    }

    public final int open(String name) {
        try {
            this.conn = (FileConnection)Connector.open("file:///" + name);
            this.stream = this.conn.openInputStream();
            return 0;
        }
        catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Safe to call repeatedly or after a failed open; each resource is closed once and then
     * nulled.
     */
    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            }
            catch (Throwable t) {
            }
            this.stream = null;
        }
        if (this.conn != null) {
            try {
                this.conn.close();
            }
            catch (Throwable t) {
            }
            this.conn = null;
        }
    }

    /**
     * Returns -1 when nothing is open, on a read error, and at end of stream, as InputStream.read
     * does.
     */
    public final int read(byte[] buf, int ofs, int len) {
        int result = -1;
        if (this.stream != null) {
            try {
                result = this.stream.read(buf, ofs, len);
            }
            catch (Throwable t) {
                result = -1;
            }
        }
        return result;
    }
}
