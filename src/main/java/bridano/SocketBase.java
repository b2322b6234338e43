/*
 * Wraps one socket connection behind byte read and write calls that return status codes instead of
 * throwing: a count or 0 on success, -11002 for a security error, -11001 for an I/O error, and -1
 * for other failures, for no connection or after cancel. Opening closes any previous connection,
 * and cancel makes open, read and write report -1 until the next open clears it. Static counters
 * total the bytes read and written across all instances, and enableCompression swaps both streams
 * for zlib streams so later calls go through them.
 */
package bridano;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;

public class SocketBase implements ByteReader, ByteWriter {
  private SocketConnection socket;
  private OutputStream output;
  private InputStream input;
  private boolean cancelled;
  private SafeLock writeLock = new SafeLock();
  private static Object counterLock = new Object();
  public static int bytesReceived;
  public static int bytesSent;

  final public int open(String host, String port) {
    return openConnection(host, port, false);
  }

  public final int openConnection(String host, String port, boolean secure) {
    // Closes any previous connection, and resets cancelled so an earlier cancel does not fail the
    // new one.
    close();

    int status;
    cancelled = false;

    try {
      socket = (SocketConnection) Connector.open((secure ? "ssl://" : "socket://") + host + ":" + port);

      socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      output = socket.openOutputStream();
      input = socket.openInputStream();

      status = 0;
    } catch (SecurityException e) {
      status = -11002;
    } catch (IOException e) {
      status = -11001;
    } catch (Throwable e) {
      status = -1;
    }

    // A cancel during connecting turns success into -1, but the connection stays open until close.
    if (cancelled) {
      status = -1;
    }

    return status;
  }

  final public int read(byte[] b, int off, int len) {
    int status;

    try {
      if (input == null) {
        status = -1;
      } else {
        status = 0;

        // Polls instead of blocking: with no bytes available it sleeps 100 ms and checks again, so
        // the cancelled flag is tested between waits.
        while (status == 0 && !cancelled) {
          int available;

          if ((available = input.available()) == -1) {
            status = -11001;
          } else if (available > 0) {
            // With 500 bytes available and len 256, at most 256 are read, so the read does not
            // wait for bytes that have not arrived.
            if (available > len) {
              available = len;
            }

            // A result of 0 repeats the loop, while -1 at end of stream leaves it with that
            // status.
            if ((status = input.read(b, off, available)) > 0) {
              bytesReceived += status;
            }
          } else {
            Thread.sleep(100);
          }
        }
      }
    } catch (SecurityException e) {
      status = -11002;
    } catch (IOException e) {
      status = -11001;
    } catch (Throwable e) {
      status = -1;
    }

    if (cancelled) {
      status = -1;
    }

    return status;
  }

  final public int write(byte[] b, int off, int len) {
    int status;

    try {
      if (output == null) {
        status = -1; 
      } else {
        // writeLock serializes writers so their bytes do not interleave on the stream; leaving the
        // block frees it also when the stream throws.
        synchronized (writeLock) {
          output.write(b, off, len);
          output.flush();
        }

        synchronized (counterLock) {
          bytesSent += len;
        }
        status = len;
      }
    } catch (SecurityException e) {
      status = -11002;
    } catch (IOException e) {
      status = -11001;
    } catch (Throwable e) {
      status = -1;
    }

    if (cancelled) {
      status = -1;
    }

    return status;
  }

  final public void close() {
    try {
      // Each close has its own try, so a failure on one stream does not skip the others; the
      // fields are then nulled so read and write return -1.
      if (input != null) {
        input.close();
      }
    } catch (Throwable e) {
    }

    try {
      if (output != null) {
        output.close();
      }
    } catch (Throwable e) {
    }

    try {
      if (socket != null) {
        socket.close();
      }
    } catch (Throwable e) {
    }

    input = null;
    output = null;
    socket = null;
  }

  final public void cancel() {
    cancelled = true;
  }

  public static int getBytesReceived() {
    return bytesReceived;
  }

  public static void resetCounters() {
    bytesReceived = 0;
    bytesSent = 0;
  }

  public final int enableCompression() {
    if (output != null && input != null) {
      try {
        input = new ZInputStream(input);

        // Level -1 asks zlib for its default compression, and flush mode 2 is its sync flush, so
        // the flush in write pushes out all data compressed so far.
        output = new ZOutputStream(output, -1);
        ((ZOutputStream) output).setFlushMode(2);
  
        return 0;
      } catch (Throwable e) {}
    }

    return -1;
  }

  public static int startTls() {
	  return -1;
  }
}
