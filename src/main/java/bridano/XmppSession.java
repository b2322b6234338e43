/*
 * Opens an XMPP client connection over a socket and reads the server's replies element by element.
 * connect opens the transport, chains the readers and calls openStream. openStream sends the
 * stream header, reads the server's stream and features elements, and records the offered SASL
 * mechanisms, zlib compression and STARTTLS. Because openStream clears the flags and mechanisms
 * each time, after a new stream they describe only the latest features. Stanzas are then exchanged
 * with sendRaw and readElement.
 */
package bridano;

final class XmppSession {

    private SocketBase transport = new SocketBase();
    private Utf8Reader decoder = new Utf8Reader();
    private XmlElementReader elementReader = new XmlElementReader();

    private KeyValueStore mechanisms = new KeyValueStore();

    private String streamId = "";
    private boolean tlsAvailable = false;
    private boolean compressionAvailable = false;
    private boolean closed = false;

    public final int connect(String domain, String host, String port, boolean ssl) {
        // A non-zero transport result is returned unchanged, and no stream is opened.
        int result = transport.openConnection(host, port, ssl);
        if (result != 0)
            return result;

        // The readers are chained transport to decoder to element reader, and this must happen
        // before openStream, which reads through them.
        decoder.setSource(transport);
        elementReader.setSource(decoder);

        result = openStream(domain);
        if (result != 0)
            return result;

        return 0;
    }

    public final void close() {
        transport.close();
    }

    public final void cancel() {
        transport.cancel();
    }

    public final void sendUnavailablePresence() {
        if (!closed) {
            // Sends the offline presence and the stream end tag together, and only once for this
            // session object.
            sendRaw("<presence type='unavailable'/></stream:stream>");
            closed = true;
        }
    }

    public final int readElement(XmlParser element) {
        // The element is reset first, so a failed read never leaves old data in it.
        element.copyFrom(new XmlParser());

        if (elementReader.isEof())
            return -1;

        if (!elementReader.readElement(element))
            return -1;

        return 0;
    }

    public final int sendRaw(String data) {
        
        byte[] utf8 = Utf8Codec.encodeUtf8(data);
        int result = transport.write(utf8, 0, utf8.length);
        // Negative write results are passed back; any other result becomes 0.
        if (result < 0)
            return result;

        return 0;
    }

    public final int openStream(String domain) {
        compressionAvailable = false;
        tlsAvailable = false;
        mechanisms = new KeyValueStore();

        XmlParser xml = new XmlParser();

        //XMPP stream open
        int result = sendRaw("<stream:stream to='" + domain + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        if (result != 0)
            return result;

        //XMPP stream open reply
        result = readElement(xml);
        if (result != 0)
            return result;

        if (!xml.readName().equals("stream"))
            return -1;

        // A header without an id keeps the previous stream id.
        if (xml.getAttribute("id").length() > 0)
            streamId = xml.getAttribute("id");

        //XMPP features, contains SASL and maybe Compression mechanisms
        result = readElement(xml);
        if (result != 0)
            return result;

        if (!xml.readName().equals("features"))
            return -1;

        //SASL mechanisms  
        XmlParser feature = xml.getChild("mechanisms");

        XmlParser child = new XmlParser();
        // Each mechanism child's text, such as "PLAIN", becomes a key that hasMechanism looks up.
        while (feature.nextChild(child))
            mechanisms.putValue(child.readContent(), "1");

        //compression
        feature = xml.getChild("compression");
        // Compression counts only when the namespace matches and a method child reads zlib.
        if (feature.getAttribute("xmlns").equals("http://jabber.org/features/compress")) {
            child = new XmlParser();
            while (feature.nextChild(child))
                if (child.readContent().equals("zlib")) {
                    compressionAvailable = true;
                    break;
                }
        }

        //TLS
        feature = xml.getChild("starttls");
        // tlsAvailable is set when STARTTLS is offered; isTlsAvailable reports this flag.
        if (feature.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-tls"))
            tlsAvailable = true;

        return 0;
    }

    public final int enableCompression() {
        return transport.enableCompression();
    }

    public final boolean isCompressionAvailable() {
        return compressionAvailable;
    }

    public final int startTls() {
        return SocketBase.startTls();
    }

    public final boolean isTlsAvailable() {
        return tlsAvailable;
    }

    public final boolean hasMechanism(String name) {
        return mechanisms.containsKey(name);
    }

    public final String getStreamId() {
        return streamId;
    }

}
