/*
 * Builds the address a browser uses to reach the server.
 */
package nextapp.websharing;

/**
 * Application-wide helpers.
 */
public class WebSharing {

    /**
     * Returns the browser URL for the server at the given host and port, e.g.
     * "http://192.168.1.5:8080/". An IPv6 host is put in brackets.
     */
    public static String getUrl(String host, int port) {
        // Any colon marks an IPv6 literal, so "fe80::1" becomes "[fe80::1]" before the port is
        // appended.
        if (host != null && host.indexOf(':') != -1) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + port + "/";
    }
}
