package nextapp.websharing.webdav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP/1.1 client over a plain socket that answers RFC 2617 Digest challenges (qop auth).
 */
class DavClient {

    /**
     * read stores header names lowercased, so header gives a case-insensitive lookup; a header
     * sent twice keeps only its last value.
     */
    static class Response {
        int status;
        final Map<String, String> headers = new HashMap<String, String>();
        String body;

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private final int port;
    private final String user;
    private final String password;
    /**
     * Package-visible so tests can sign their own headers with the server's current nonce; null
     * until a first 401 has been answered.
     */
    String nonce;
    /**
     * Nonce count, raised before each use, so the first header carries nc=00000001 and no two
     * headers from one client share a count.
     */
    private int nc;

    DavClient(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Sends the request, answering one Digest challenge; headers are "Name: value" lines. */
    Response send(String method, String uri, String body, String... headers) throws Exception {
        Response response = sendOnce(method, uri, body, headers);
        // A client with a null user never retries, so it returns the challenge itself; with a
        // wrong password the retry gets a second 401, which is returned as is.
        if (response.status == 401 && user != null) {
            Matcher m = Pattern.compile("nonce=\"([^\"]*)\"").matcher(response.header("WWW-Authenticate"));
            m.find();
            nonce = m.group(1);
            response = sendOnce(method, uri, body, headers);
        }
        return response;
    }

    Response sendOnce(String method, String uri, String body, String... headers) throws Exception {
        // Connection: close makes the server end the stream after one reply, which read needs
        // because it reads to end of stream to find where the reply stops.
        StringBuilder request = new StringBuilder(method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                + "\r\nConnection: close\r\n");
        if (nonce != null) {
            request.append("Authorization: ").append(authorization(method, uri, nonce)).append("\r\n");
        }
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        // Content-Length counts the UTF-8 bytes rather than the characters, and is sent only when
        // there is a body, so GET and HEAD go without one.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            request.append("Content-Length: ").append(content.length).append("\r\n");
        }
        request.append("\r\n");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A server that keeps the socket open fails the read after 60 seconds instead of
            // hanging the test.
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return read(socket.getInputStream());
        }
    }

    /**
     * ha1 hashes user, the fixed realm WebSharing and password; ha2 hashes method and uri; the
     * response hashes ha1, nonce, the 8-digit hex count, a cnonce taken from the clock, auth and
     * ha2, joined by colons in that order.
     */
    String authorization(String method, String uri, String nonce) throws Exception {
        String cnonce = Long.toHexString(System.nanoTime());
        String count = String.format("%08x", ++nc);
        String ha1 = md5(user + ":WebSharing:" + password);
        String ha2 = md5(method + ":" + uri);
        return "Digest username=\"" + user + "\", realm=\"WebSharing\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", qop=auth, nc=" + count + ", cnonce=\"" + cnonce + "\", response=\""
                + md5(ha1 + ":" + nonce + ":" + count + ":" + cnonce + ":auth:" + ha2) + "\"";
    }

    static String md5(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // A negative byte is formatted as its unsigned value (-1 gives ff), so the digest
            // always comes out as 32 lowercase hex digits.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static Response read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        in.transferTo(all);
        // ISO-8859-1 maps each byte to exactly one char, so chunk sizes, which count bytes, index
        // the text correctly; the last step turns the text back into bytes and decodes them as
        // UTF-8.
        String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
        int split = text.indexOf("\r\n\r\n");
        Response response = new Response();
        String[] lines = text.substring(0, split).split("\r\n");
        // The status is the second space-separated token, e.g. 207 from "HTTP/1.1 207
        // Multi-Status".
        response.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            response.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        String body = text.substring(split + 4);
        if ("chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
            StringBuilder plain = new StringBuilder();
            int pos = 0;
            int size;
            // Each pass parses a hex size line, moves past it, copies that many chars and skips
            // the CRLF after them; e.g. "5\r\nhello\r\n0\r\n\r\n" copies hello and stops at the
            // size 0.
            while ((size = Integer.parseInt(body.substring(pos, body.indexOf("\r\n", pos)).trim(), 16)) > 0) {
                pos = body.indexOf("\r\n", pos) + 2;
                plain.append(body, pos, pos + size);
                pos += size + 2;
            }
            body = plain.toString();
        }
        response.body = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return response;
    }
}
