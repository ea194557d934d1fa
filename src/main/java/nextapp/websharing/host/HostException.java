/*
 * Wraps a failure on the host side with a message and the exception that caused it.
 */
package nextapp.websharing.host;

/**
 * A failure reported by the host, e.g. a failed security check or an unavailable algorithm.
 */
public class HostException 
extends Exception {

    public HostException(String message, Throwable cause) {
        super(message, cause);
    }
}
