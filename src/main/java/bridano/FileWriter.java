package bridano;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes buffers into a newly created file.
 */
final class FileWriter implements ByteWriter {
    
    /**
     * Connection opened to write the file.
     **/
    private FileConnection connection = null;
    /**
     * Stream opened to write the file.
     **/
    private OutputStream stream = null;
    
    public FileWriter() {
    }
    
    /**
     * Open the file for writing; an existing file is replaced.
     * @return 0 on success, -1 on error
     */
    public final int open(final String fileName) {
        int result = 0;
        try {
            connection = (FileConnection)Connector.open(
                "file:///" + fileName);
            // An existing file is deleted first since create fails on an existing file.
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            stream = connection.openOutputStream();
        } catch (Throwable ex) {
            // Any failure gives -1; a partly opened connection stays set until close.
            result = -1;
        }
        return result;
    }
    
    public final void close() {
        if (stream != null) {
            try {
                // Each close error is swallowed so the connection is still closed and both fields
                // reset.
                stream.close();
            } catch (Throwable e) {
            }
            stream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
            }
            connection = null;
        }
    }
    
    
    /**
     * Write the bytes of the buffer to the file.
     * @return 0 on success, -1 on error or if the file is not open
     */
    public final int write(byte[] buffer, int offset, int length) {
        int result = -1;
        if (stream != null) {
            try {
                // Gives -1 when the file is not open.
                stream.write(buffer, offset, length);
                result = 0;
            } catch (Throwable exception) {
                result = -1;
            }
        }
        return result;
    }
    
}
