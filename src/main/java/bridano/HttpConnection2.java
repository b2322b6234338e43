/*
 * Performs one HTTP request on a worker thread while the caller blocks. configure sets the URL,
 * body and method, addHeader collects headers, and execute starts a PollingThread and polls a
 * static map until that thread's entry holds a result code. sendRequest checks the map for the
 * current thread between its steps and writes 0 on success or -1 on failure or cancel. cancel can
 * mark the entry before that happens. The map is static, so one instance's worker shares it with
 * every other instance.
 */
package bridano;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpConnection2 {
    private String url;
    private String body;
    private String method;
    private KeyValueStore headerStore = new KeyValueStore();
    private String response;
    private Thread worker;
    /**
     * Keyed by worker thread. Values are 0 for success, -1 for failure or an abandoned request,
     * and -2 for the cancel marker.
     */
    private static KeyValueStore workerResults = new KeyValueStore();

    /**
     * Resets the response and drops headers from any earlier request; the return value is always
     * 0.
     */
    public final int configure(String url, String requestBody, String method) {
        this.url = url;
        this.body = requestBody;
        this.method = method;
        this.response = "";
        this.headerStore.clearAll();
        return 0;
    }

    /**
     * Set once the whole body has been read; it stays empty when reading never finished.
     */
    public final String getResponse() {
        return this.response;
    }

    public final void addHeader(String key, String value) {
        this.headerStore.putValue(key, value);
    }

    /**
     * Blocks the caller, polling every 100 ms, until the worker's key has a value. A -2 cancel
     * marker is returned but left in the map, so the worker still sees it; the worker drops it at
     * its end.
     */
    public final int execute() {
        // These headers are added on every call, before the worker starts.
        this.addHeader("User-agent", "Nokia6230i/2.0 (03.25) Profile/MIDP-2.0 Configuration/CLDC-1.1");
        this.addHeader("x-wap-profile", "http://nds1.nds.nokia.com/uaprof/N6230ir200.xml");
        int result = -1;
        this.worker = new PollingThread(this);
        this.worker.start();
        // wait until the worker thread has stored its result code
        while (!HttpConnection2.workerResults.containsKey(this.worker)) {
            Platform.sleep(100);
        }
        synchronized (HttpConnection2.workerResults) {
            // Only results other than -2 are removed here; for example, a 0 after success is
            // returned and cleared so the key does not stay in the map.
            if (HttpConnection2.workerResults.containsKey(this.worker) && (result = ((Integer)HttpConnection2.workerResults.getValue(this.worker)).intValue()) != -2) {
                HttpConnection2.workerResults.removeValue(this.worker);
            }
            this.worker = null;
        }
        return result;
    }

    /**
     * Results are keyed by the current thread, so this must run on the worker that execute
     * created. An entry for this thread found at any checkpoint means the request was cancelled,
     * and the method writes -1 and stops.
     */
    public final void sendRequest() {
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            String key;
            connection = (HttpConnection)Connector.open(this.url);
            if (HttpConnection2.workerResults.containsKey(Platform.currentThread())) {
                HttpConnection2.workerResults.putValue(Platform.currentThread(), new Integer(-1));
                return;
            }
            connection.setRequestMethod(this.method);
            ItemList keys = this.headerStore.keysVector();
            for (int i = 0; i < keys.size(); ++i) {
                key = (String)keys.elementAt(i);
                connection.setRequestProperty(key, (String)this.headerStore.getValue(key));
            }
            out = connection.openOutputStream();
            // The body is sent UTF-8 encoded, and its length is added to SocketBase's sent total.
            byte[] data = Utf8Codec.encodeUtf8(this.body);
            out.write(data);
            SocketBase.bytesSent += data.length;
            if (HttpConnection2.workerResults.containsKey(Platform.currentThread())) {
                HttpConnection2.workerResults.putValue(Platform.currentThread(), new Integer(-1));
                return;
            }
            in = connection.openInputStream();
            int bytesRead = 0;
            byte[] buf = new byte[4096];
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Stops when read returns 0 or less, or as soon as an entry for this thread appears.
            while (!HttpConnection2.workerResults.containsKey(Platform.currentThread()) && (bytesRead = in.read(buf, 0, 4096)) > 0) {
                // The chunks are collected and decoded as UTF-8 once, so no character is split.
                received.write(buf, 0, bytesRead);
                SocketBase.bytesReceived += bytesRead;
            }
            this.response = Utf8Codec.decodeUtf8(received.toByteArray());
            // The check and the write of 0 happen under the lock, so cancelWorker cannot put a -2
            // in between them.
            synchronized (HttpConnection2.workerResults) {
                if (HttpConnection2.workerResults.containsKey(Platform.currentThread())) {
                    HttpConnection2.workerResults.putValue(Platform.currentThread(), new Integer(-1));
                    return;
                }
                HttpConnection2.workerResults.putValue(Platform.currentThread(), new Integer(0));
            }
            return;
        }
        catch (Throwable e) {
            // Any exception, including a failed connect, gives -1.
            HttpConnection2.workerResults.putValue(Platform.currentThread(), new Integer(-1));
            return;
        }
        finally {
            synchronized (HttpConnection2.workerResults) {
                // execute has already returned on a cancel, so nobody else removes this entry
                if (this.worker != Platform.currentThread()) {
                    HttpConnection2.workerResults.removeValue(Platform.currentThread());
                }
            }
            // Each close has its own try, so one failure does not skip the others.
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Throwable e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Throwable e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Puts -2 only when the worker has no result yet, so a finished result is never overwritten;
     * does nothing when no request is running.
     */
    private void cancelWorker() {
        synchronized (HttpConnection2.workerResults) {
            if (this.worker != null && !HttpConnection2.workerResults.containsKey(this.worker)) {
                HttpConnection2.workerResults.putValue(this.worker, new Integer(-2));
            }
        }
    }

    public final void cancel() {
        this.cancelWorker();
    }
}
