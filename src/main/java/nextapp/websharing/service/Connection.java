/*
 * Wraps one servlet request and decides whether its "hash" parameter proves the logged-in user
 * knows their password. isHashVerified reads the host from the HTTP session, picks the owner or
 * guest password from the UserState, and has SHAVerify check the hash against the string from
 * getAuthData. When the configuration turns verification off, the hash is not checked at all.
 */
package nextapp.websharing.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.SHAVerify;
import nextapp.websharing.host.UserState;

/**
 * One HTTP request to the service. The client id is the "client" parameter; the request hash is
 * the "hash" parameter, an HMAC of the authentication data: the request body for a sync request,
 * otherwise the raw query string without its hash pair.
 */
public class Connection {

    private final HttpServletRequest request;
    private final String authData;

    public Connection(HttpServletRequest request) {
        this(request, null);
    }

    /**
     * @param authData the data the hash covers, or null for the query string without the hash
     */
    Connection(HttpServletRequest request, String authData) {
        // Package-private, so only code in the service package can supply its own authentication
        // data, such as a sync request body.
        this.request = request;
        this.authData = authData;
    }

    private String getAuthData() {
        if (authData != null) {
            return authData;
        }
        String query = request.getQueryString();
        // A request with no query string is checked against the empty string.
        if (query == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Pairs are kept raw and in their original order, so the hash covers exactly what the
        // client sent; "a=1&hash=X&b=2" gives "a=1&b=2".
        for (String pair : query.split("&")) {
            if (pair.startsWith("hash=")) {
                continue;
            }
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(pair);
        }
        return out.toString();
    }

    public String getClientId() {
        String clientId = request.getParameter("client");
        return clientId == null ? "" : clientId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Not cached: a login earlier in the same request changes the answer.
     */
    public boolean isHashVerified() {
        // getSession(false) creates no session, so a request that has none is never verified.
        HttpSession session = request.getSession(false);
        Host host = session == null ? null : (Host) session.getAttribute("host");
        if (host == null) {
            return false;
        }
        Configuration configuration = host.getConfiguration();
        if (!configuration.isHashVerificationEnabled()) {
            // With verification off, any request whose session holds a host passes, even if its
            // user is not logged in.
            return true;
        }
        UserState userState = host.getUserState();
        if (!userState.isAuthenticated()) {
            return false;
        }
        String password = userState.isOwner() ? configuration.getOwnerPassword() : configuration.getGuestPassword();
        String hash = request.getParameter("hash");
        if (hash == null) {
            return false;
        }
        try {
            // A HostException from SHAVerify counts as a failed check, not as an error passed up
            // to the caller.
            return SHAVerify.testData(host, password, hash, getAuthData());
        } catch (HostException ex) {
            return false;
        }
    }
}
