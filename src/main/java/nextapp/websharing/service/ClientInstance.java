/*
 * Guards against replayed requests by keeping, per client, the highest request id answered so far.
 * All methods synchronize on the instance, so the id and its document always change together.
 */
package nextapp.websharing.service;

import org.w3c.dom.Document;

/**
 * One client (page) within an HTTP session: remembers the last request id and its response, so a
 * repeated request is answered without being applied again.
 */
public class ClientInstance {

    /**
     * Starts at Integer.MIN_VALUE, so before the first response is stored hasProcessed is true
     * only for that exact value.
     */
    private int lastRequestId = Integer.MIN_VALUE;
    private Document lastResponseDocument;

    public synchronized Document getLastResponseDocument(int requestId) {
        // Only the latest id gets its document back; an older repeat, such as id 5 after id 7,
        // gets null.
        return requestId == lastRequestId ? lastResponseDocument : null;
    }

    /**
     * A request id at or below the last one has been processed.
     */
    public synchronized boolean hasProcessed(int requestId) {
        return requestId <= lastRequestId;
    }

    public synchronized void setLastResponseDocument(int requestId, Document document) {
        lastRequestId = requestId;
        lastResponseDocument = document;
    }
}
