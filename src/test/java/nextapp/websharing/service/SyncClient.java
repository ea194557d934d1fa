/*
 * Drives the server over HTTP for the tests. Every call ends in request, which records the status,
 * the connection and the raw body, and picks up the session from Set-Cookie. post wraps directives
 * in an envelope with an increasing id, send signs the body, and url signs the query. login must
 * come first for signing: until it sets password, nothing is signed.
 */
package nextapp.websharing.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test client of the sync API and the /service servlets: keeps the session, numbers the
 * requests and signs them with the logged-in password.
 */
public class SyncClient {

    private final String baseUrl;
    /**
     * Unique for each client through nanoTime, and sent with every request as client.
     */
    private final String clientId = "t" + System.nanoTime();
    /**
     * Only post advances it; send with a hand-written id leaves it unchanged.
     */
    private int requestId = 0;
    private int status;
    private String session;
    private String uid;
    private String password;
    /** The last response's connection and body bytes, for headers and binary bodies. */
    HttpURLConnection last;
    byte[] body;

    public SyncClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** POSTs &lt;s id="N"&gt;directivesXml&lt;/s&gt; to /service/, signed once logged in. */
    public String post(String directivesXml) throws Exception {
        // Pre-increment, so the first envelope id is 1.
        return send("<s id=\"" + (++requestId) + "\">" + directivesXml + "</s>");
    }

    /** POSTs a raw request body to /service/ (hash over the body as given). */
    String send(String body) throws Exception {
        String query = "client=" + clientId;
        if (password != null) {
            // The HMAC covers the body exactly as sent, after trimming.
            query += "&hash=" + enc(hmac(body));
        }
        return request("POST", baseUrl + "/service/?" + query, body, null);
    }

    public int status() {
        return status;
    }

    public String login(String password) throws Exception {
        // Cleared so that the load and login posts go unsigned. It is then set even if the login
        // is declined, so later requests are signed with that password.
        this.password = null;
        uid = find(post("<auth id=\"a\"><load/></auth>"), "uid");
        // SHA-256 over the UTF-16BE bytes of password then uid, base64-encoded; the password
        // itself never goes over the wire.
        String passHash = b64(MessageDigest.getInstance("SHA-256").digest(utf16(password + uid)));
        String reply = post("<auth id=\"b\"><login><passhash>" + passHash + "</passhash><uid>" + uid + "</uid></login></auth>");
        this.password = password;
        return reply;
    }

    /** Full URL of a servlet GET, with the session in the path and client and hash appended. */
    public String url(String pathAndQuery) throws Exception {
        int q = pathAndQuery.indexOf('?');
        String path = q == -1 ? pathAndQuery : pathAndQuery.substring(0, q);
        // For "/service/stream?path=/docs/a.txt" the signed query is "path=/docs/a.txt&client=t…".
        // The path and jsessionid are not covered by the hash.
        String query = (q == -1 ? "" : pathAndQuery.substring(q + 1) + "&") + "client=" + clientId;
        if (password != null) {
            query += "&hash=" + enc(hmac(query));
        }
        return baseUrl + path + (session == null ? "" : ";jsessionid=" + session) + "?" + query;
    }

    /** Sends a request with the session cookie and an optional "Name: value" header; returns the body. */
    String request(String method, String url, String body, String header) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (session != null) {
            c.setRequestProperty("Cookie", "JSESSIONID=" + session);
        }
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        if (header != null) {
            // The header splits at its first colon, so values may contain colons.
            c.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        }
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        status = c.getResponseCode();
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null && cookie.startsWith("JSESSIONID=")) {
            // 11 is the length of "JSESSIONID="; the value runs up to the first semicolon.
            session = cookie.substring(11).split(";")[0];
        }
        // Bodies of 4xx and 5xx replies are read from the error stream, which may be null.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        last = c;
        this.body = bytes.toByteArray();
        return bytes.toString("UTF-8");
    }

    /** Text of the first &lt;name&gt; element of xml, or null. */
    static String find(String xml, String name) {
        // Attributes are allowed on the element, but the text must have no nested tags.
        Matcher m = Pattern.compile("<" + name + "(?: [^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is "HMAC:" plus password plus uid in UTF-16BE, so it changes with each login and
        // each server uid.
        mac.init(new SecretKeySpec(utf16("HMAC:" + password + uid), "HmacSHA256"));
        return b64(mac.doFinal(utf16(data.trim())));
    }

    private static byte[] utf16(String s) throws Exception {
        return s.getBytes("UTF-16BE");
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
