/*
 * Verifies HTTP Digest credentials and issues the 401 challenge that asks for them. authenticate
 * parses the Authorization header into parameters with lowercase keys and picks the password by
 * user name from the Configuration. It then checks that the nonce was minted by createNonce with
 * this instance's secret and recomputes the RFC 2617 response hash through md5.
 * sendAuthenticationRequest mints the nonces that authenticate later accepts, so both must share
 * one secret, and a new instance rejects every nonce of an earlier one.
 */
package nextapp.websharing.webdav;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;

/**
 * RFC 2617 Digest authentication of the "owner" and "guest" users against the configuration's
 * passwords. Nonces carry their issue time and a hash of it with a secret of this authenticator, so
 * only nonces issued here are accepted.
 */
public class DigestAuthenticator {
    private static final String REALM = "WebSharing";
    /**
     * Matches name=value pairs whose value is either a quoted string (group 2, quotes stripped) or
     * a bare token up to a comma or space (group 3); username="owner", nc=00000001 yields owner
     * and 00000001.
     */
    private static final Pattern paramPattern = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private Configuration configuration;
    /**
     * Random per-instance key folded into every nonce hash; it is never sent, so a nonce's
     * trailing hash can only be rebuilt here.
     */
    private String secret;

    public DigestAuthenticator(Configuration configuration) {
        this.configuration = configuration;
        secret = Long.toHexString(new SecureRandom().nextLong());
    }

    /**
     * Checks the request's Digest credentials; never commits the response.
     *
     * @return a Principal named "owner" or "guest", or null if the request is not authenticated
     */
    public Principal authenticate(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String authorization = request.getHeader("Authorization");
        // The scheme name is compared case-insensitively over exactly seven characters, the space
        // included; the parameters start right after it.
        if (authorization == null || !authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        Matcher m = paramPattern.matcher(authorization.substring(7));
        while (m.find()) {
            // Keys are lowercased so Username and username match; a repeated parameter keeps its
            // last value.
            params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }

        final String userName = params.get("username");
        String password;
        if ("owner".equals(userName)) {
            password = configuration.getOwnerPassword();
        } else if ("guest".equals(userName)) {
            password = configuration.getGuestPassword();
        } else {
            return null;
        }
        String nonce = params.get("nonce");
        String uri = params.get("uri");
        String clientResponse = params.get("response");
        String qop = params.get("qop");
        // A missing field, a foreign realm or a nonce not minted here all return null, leaving the
        // caller to send a challenge.
        if (password == null || nonce == null || uri == null || clientResponse == null
                || !REALM.equals(params.get("realm")) || !isValidNonce(nonce)) {
            return null;
        }

        String ha1 = md5(userName + ":" + REALM + ":" + password);
        String ha2 = md5(request.getMethod() + ":" + uri);
        String expected;
        // Without qop the older form hash(HA1:nonce:HA2) is used; with qop=auth the client's nc
        // and cnonce are mixed in, and any other qop is refused.
        if (qop == null) {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        } else if ("auth".equals(qop) && params.get("nc") != null && params.get("cnonce") != null) {
            expected = md5(ha1 + ":" + nonce + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + qop
                    + ":" + ha2);
        } else {
            return null;
        }
        // md5 emits lowercase hex, so the client's digest is lowercased before the byte
        // comparison.
        if (!MessageDigest.isEqual(expected.getBytes("UTF-8"), clientResponse.toLowerCase().getBytes("UTF-8"))) {
            return null;
        }
        return new Principal() {
            public String getName() {
                return userName;
            }
        };
    }

    /**
     * Answers 401 with a Digest challenge carrying a new nonce.
     */
    public void sendAuthenticationRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Only qop auth is offered, the one qop value authenticate accepts besides none.
        response.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                + createNonce(System.currentTimeMillis()) + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * The nonce is the issue time in hex followed by 32 hex digits of MD5 over that time and the
     * secret; e.g. time 255 gives ff followed by md5("ff:" + secret).
     */
    private String createNonce(long time) throws IOException {
        String timeHex = Long.toHexString(time);
        return timeHex + md5(timeHex + ":" + secret);
    }

    private boolean isValidNonce(String nonce) throws IOException {
        // Everything before the last 32 characters is taken as the time, so a nonce of 32
        // characters or fewer has no time part and is rejected. The nonce is valid only if
        // rebuilding it from that time gives the same string; its age is not checked.
        int timeLength = nonce.length() - 32;
        if (timeLength <= 0) {
            return false;
        }
        try {
            return nonce.equals(createNonce(Long.parseLong(nonce.substring(0, timeLength), 16)));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. Each byte becomes two digits,
     * high nibble first, so 0xA5 gives a5 because & 0xf drops the sign bits that >> 4 carries in.
     */
    private static String md5(String value) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder out = new StringBuilder();
            for (byte b : md.digest(value.getBytes("UTF-8"))) {
                out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Reported as IOException so callers handle it with the I/O failures their signatures
            // already declare.
            throw new IOException("MD5 not available: " + ex);
        }
    }
}
