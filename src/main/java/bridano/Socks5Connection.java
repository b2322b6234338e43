package bridano;

/**
 * SOCKS5 (RFC 1928) connection to an XEP-0065 streamhost. connect() asks for the domain address
 * SHA-1(sid + initiator JID + target JID), port 0; after that, read and write carry the file data.
 */
final class Socks5Connection extends SocketBase {

    /**
     * Returns 0 when the streamhost accepted the request, otherwise a negative code; the socket is
     * closed on failure.
     */
    public final int connect(String host, String port, String sid, String initiatorJid, String targetJid) {
        int status = open(host, port);
        if (status == 0) {
            // request copies exactly 40 characters from this hash, the length of a hex SHA-1.
            status = request(StringUtil.hashHex(sid + initiatorJid + targetJid));
        }
        if (status != 0) {
            // Closes after a failure in either open or request.
            close();
        }
        return status;
    }

    private int request(String address) {
        // 262 = 4 header bytes + 1 length byte + a 255-byte domain + 2 port bytes, the largest
        // request or reply.
        byte[] buffer = new byte[262];
        int status;

        // Greeting: version 5, one method, "no authentication"; the proxy must choose it. The
        // greeting and the request go out as separate writes, as proxies read them separately.
        buffer[0] = 5;
        buffer[1] = 1;
        buffer[2] = 0;
        // write reports errors as negative, readFully as non-zero; status carries whichever
        // failed.
        if ((status = write(buffer, 0, 3)) < 0 || (status = readFully(buffer, 2)) != 0) {
            return status;
        }
        // The proxy must answer with version 5 and method 0.
        if (buffer[0] != 5 || buffer[1] != 0) {
            return -1;
        }

        // CONNECT, address type 3 (domain name) of 40 characters: the hex hash, then port 0.
        buffer[0] = 5;
        buffer[1] = 1;
        buffer[2] = 0;
        buffer[3] = 3;
        buffer[4] = 40;
        for (int i = 0; i < 40; i++) {
            // Hex digits are ASCII, so the byte cast loses nothing.
            buffer[5 + i] = (byte) address.charAt(i);
        }
        // Port 0, two bytes, most significant first.
        buffer[45] = 0;
        buffer[46] = 0;
        if ((status = write(buffer, 0, 47)) < 0 || (status = readFully(buffer, 5)) != 0) {
            return status;
        }
        // Byte 1 is the reply code, and only 0 means the connection was made.
        if (buffer[0] != 5 || buffer[1] != 0) {
            return -1;
        }

        // The reply ends with the bound address and port: a domain name (its length byte was the
        // fifth byte read) or an IPv4 address (one of its four bytes is already read).
        return readFully(buffer, (buffer[3] == 3) ? (buffer[4] & 0xFF) + 2 : 3 + 2);
    }

    /** Reads exactly count bytes into the start of buffer; 0 on success, else the read error. */
    private int readFully(byte[] buffer, int count) {
        int done = 0;
        while (done < count) {
            int status = read(buffer, done, count - done);
            // A read of 0 bytes counts as failure, so the loop cannot spin forever.
            if (status <= 0) {
                return (status < 0) ? status : -1;
            }
            done += status;
        }
        return 0;
    }
}
