package bridano;

final class XmppSession {

    private SocketBase transport = new SocketBase();
    private Utf8Reader parser = new Utf8Reader();
    private LineReader saslMechanisms = new LineReader();

    private KeyValueStore mechanisms = new KeyValueStore();

    private String streamId = "";
    private boolean openedStream = false;
    private boolean compressionAvailable = false;
    private boolean closed = false;

    /**
     * Returns 0 on success; otherwise returns the nonzero result of the connection or the stream
     * open unchanged.
     */
    public final int saslLogin(String host, String ip, String port, boolean ssl) {
        int result = transport.openConnection(ip, port, ssl);
        if (result != 0)
            return result;

        // The readers are chained transport to parser to line reader, and this must happen before
        // openStream, which reads through them.
        parser.setSource(transport);
        saslMechanisms.setSource(parser);

        result = openStream(host);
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

    /**
     * The closed flag makes sure the unavailable presence and the stream close tag are sent at
     * most once.
     */
    public final void sendUnavailablePresence() {
        if (!closed) {
            sendRaw("<presence type='unavailable'/></stream:stream>");
            closed = true;
        }
    }

    /**
     * The element is cleared first, so on -1 the caller sees an empty parser rather than stale
     * data from a previous read.
     */
    public final int readElement(XmlParser element) {
        element.copyFrom(new XmlParser());

        if (saslMechanisms.isEof())
            return -1;

        if (!saslMechanisms.readLine(element))
            return -1;

        return 0;
    }

    public final int sendRaw(String data) {
        
        byte[] utf8 = Utf8Codec.encodeUtf8(data);
        int result = transport.write(utf8, 0, utf8.length);
        // A negative write result is passed back as is; any non-negative byte count becomes 0.
        if (result < 0)
            return result;

        return 0;
    }

    /**
     * The feature flags are reset first so a failed reopen does not leave values from an earlier
     * stream.
     */
    public final int openStream(String host) {
        compressionAvailable = false;
        openedStream = false;
        mechanisms = new KeyValueStore();

        XmlParser xml = new XmlParser();

        //XMPP stream open
        String openStream;
        openStream = "";
        openStream += "<stream:stream to='" + host + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
        int result = sendRaw(openStream);
        if (result != 0)
            return result;

        //XMPP stream open reply
        result = readElement(xml);
        if (result != 0)
            return result;

        if (!xml.readName().equals("stream"))
            return -1;

        // streamId keeps its previous value when the reply carries no id.
        if (xml.getAttribute("id").length() > 0)
            streamId = xml.getAttribute("id");

        //XMPP features, contains SASL and maybe Compression mechanisms
        result = readElement(xml);
        if (result != 0)
            return result;

        if (!xml.readName().equals("features"))
            return -1;

        //SASL mechanisms  
        XmlParser mechanism_xml = xml.getChild("mechanisms");

        XmlParser temp = new XmlParser();
        // Every advertised SASL mechanism is stored as a key, and hasMechanism checks against
        // these keys; entries from earlier streams are never removed.
        while (mechanism_xml.nextChild(temp))
            mechanisms.putValue(temp.readContent(), "1");

        //compression
        mechanism_xml = xml.getChild("compression");
        if (mechanism_xml.getAttribute("xmlns").equals("http://jabber.org/features/compress")) {
            temp = new XmlParser();
            while (mechanism_xml.nextChild(temp))
                if (temp.readContent().equals("zlib")) {
                    compressionAvailable = true;
                    break;
                }
        }

        //TLS
        mechanism_xml = xml.getChild("starttls");
        // openedStream is set when STARTTLS is offered; isTlsAvailable reports this flag.
        if (mechanism_xml.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-tls"))
            openedStream = true;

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
        return openedStream;
    }

    public final boolean hasMechanism(String name) {
        return mechanisms.containsKey(name);
    }

    public final String getStreamId() {
        return streamId;
    }

}
