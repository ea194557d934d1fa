/*
 * Holds one write lock's scope, depth, owner, tokens and expiry, and renders it as a
 * DAV:activelock for LOCK and PROPFIND responses. Shared locks on the same path and depth gather
 * several tokens in one instance.
 */
package nextapp.websharing.webdav;

import java.util.ArrayList;
import java.util.List;

/**
 * A write lock on a path, held by one token (exclusive) or several (shared).
 */
class LockInfo {
    Path path;
    /**
     * Tokens are the opaquelocktoken URIs handed to clients; refreshing through any one of them
     * resets the expiry of the whole lock.
     */
    List<String> tokens = new ArrayList<String>();
    boolean exclusive;
    /** "0" or "infinity" */
    String depth;
    String owner;
    /** Timeout in seconds */
    int timeout;
    private long expiresAt;

    LockInfo(Path path, boolean exclusive, String depth, String owner, int timeout) {
        this.path = path;
        this.exclusive = exclusive;
        this.depth = depth;
        this.owner = owner;
        setTimeout(timeout);
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
        // The product is computed in long so large timeouts don't overflow: 3,000,000 seconds
        // gives 3,000,000,000 ms, beyond int range.
        expiresAt = System.currentTimeMillis() + timeout * 1000L;
    }

    boolean hasExpired() {
        // Expiry is compared against the wall clock; an expired lock is not removed here, and
        // callers skip it.
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * Writes this lock as a DAV:activelock element.
     */
    void writeActiveLock(XMLWriter xml) {
        xml.writeElement("D", "activelock", 0);
        xml.writeElement("D", "locktype", 0);
        xml.writeElement("D", "write", 2);
        xml.writeElement("D", "locktype", 1);
        xml.writeElement("D", "lockscope", 0);
        xml.writeElement("D", exclusive ? "exclusive" : "shared", 2);
        xml.writeElement("D", "lockscope", 1);
        xml.writeElement("D", "depth", 0);
        xml.writeText(depth);
        xml.writeElement("D", "depth", 1);
        if (owner != null) {
            xml.writeElement("D", "owner", 0);
            // Only the owner text is escaped; depth and tokens are values produced by
            // LockProcessor.
            xml.writeText(XMLWriter.escape(owner));
            xml.writeElement("D", "owner", 1);
        }
        xml.writeElement("D", "timeout", 0);
        xml.writeText("Second-" + timeout);
        xml.writeElement("D", "timeout", 1);
        xml.writeElement("D", "locktoken", 0);
        for (String token : tokens) {
            xml.writeElement("D", "href", 0);
            xml.writeText(token);
            xml.writeElement("D", "href", 1);
        }
        xml.writeElement("D", "locktoken", 1);
        xml.writeElement("D", "activelock", 1);
    }
}
