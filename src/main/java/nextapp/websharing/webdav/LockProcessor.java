/*
 * Handles LOCK by reading the Timeout header, then either refreshing a lock named in the If header
 * (empty body) or parsing a lockinfo body to create or join a lock. Conflict checks and updates of
 * resourceLocks, collectionLocks and lockNullResources happen in one block synchronized on
 * WebDavProcessor.class, so concurrent LOCK requests see a consistent table. Either way the reply
 * is a DAV:prop document describing the single lock, and a new token also goes out in the
 * Lock-Token header.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.IOUtil;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * LOCK: creates exclusive or shared write locks, or refreshes one named in the If header. A lock on
 * a URL without a file is kept as a lock-null resource under its parent.
 */
public class LockProcessor extends WebDavProcessor {

    public LockProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    protected boolean isValidPath(Host host, HttpServletRequest request) {
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(host, path);
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Path path = getPath(request);
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return true;
        }

        int timeout = DEFAULT_TIMEOUT;
        String timeoutHeader = request.getHeader("Timeout");
        if (timeoutHeader != null) {
            // Only the first entry of a comma-separated list is used. Second-600 gives 600, capped
            // at MAX_TIMEOUT. Infinite, or any other form without Second-, gives MAX_TIMEOUT.
            // Second-abc, or a number beyond long range, falls back to DEFAULT_TIMEOUT.
            String value = timeoutHeader.split(",")[0].trim();
            try {
                timeout = value.regionMatches(true, 0, "Second-", 0, 7)
                        ? (int) Math.min(Long.parseLong(value.substring(7)), MAX_TIMEOUT) : MAX_TIMEOUT;
            } catch (NumberFormatException ex) {
                timeout = DEFAULT_TIMEOUT;
            }
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is buffered whole because whether it is empty decides between refresh and new
        // lock before any parsing.
        IOUtil.pipe(request.getInputStream(), body);
        LockInfo lock = null;
        if (body.size() == 0) {
            // Refresh of a lock whose token is given in the If header
            String ifHeader = request.getHeader("If");
            // A lock matches when any of its tokens appears anywhere in the If header text; if
            // several match, the last one found is used.
            for (LockInfo l : getLocks(path)) {
                for (String token : l.tokens) {
                    if (ifHeader != null && ifHeader.indexOf(token) != -1) {
                        lock = l;
                    }
                }
            }
            if (lock == null) {
                // A refresh without an If header is malformed (400); an If header naming no
                // current lock is a failed precondition (412).
                response.sendError(ifHeader == null ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
            lock.setTimeout(timeout);
        } else {
            boolean exclusive = true;
            String owner = null;
            try {
                Element root = DomUtil.getDocumentBuilder().parse(
                        new InputSource(new ByteArrayInputStream(body.toByteArray()))).getDocumentElement();
                for (Element child : DomUtil.getChildElements(root)) {
                    if ("lockscope".equals(child.getLocalName())) {
                        for (Element scope : DomUtil.getChildElements(child)) {
                            // With several scope children the last one wins. Anything but shared,
                            // including an unknown element, means exclusive, which is also the
                            // default when lockscope is absent.
                            exclusive = !"shared".equals(scope.getLocalName());
                        }
                    } else if ("owner".equals(child.getLocalName())) {
                        owner = child.getTextContent().trim();
                    }
                }
            } catch (SAXException ex) {
                Log.e("WebSharing", "WebDav Error", ex);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }

            File file = ((FileStorageNode) new StorageModel(host).getStorageNode(path)).getFile();
            // A missing target is allowed and becomes a lock-null resource, but only if its parent
            // folder exists; otherwise the reply is 409.
            if (!file.exists() && !file.getParentFile().isDirectory()) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
                return true;
            }
            // Depth infinity, the default, applies to collections only.
            boolean infinity = file.isDirectory() && !"0".equals(request.getHeader("Depth"));
            String token = "opaquelocktoken:" + UUID.randomUUID();

            synchronized (WebDavProcessor.class) {
                // Conflicts: any live lock on the path, on a collection covering it, or below it for a
                // depth infinity lock; only shared locks may be shared.
                List<LockInfo> liveLocks = new ArrayList<LockInfo>(resourceLocks.values());
                liveLocks.addAll(collectionLocks);
                for (LockInfo l : liveLocks) {
                    // A lock is ignored when expired or unrelated. It is related when it is on the
                    // same path, when it is an infinity lock on an ancestor, or when the new lock
                    // is infinity and it sits below the new path.
                    if (l.hasExpired() || !(l.path.equals(path) || (l.depth.equals("infinity")
                            && path.isDescendantOf(l.path)) || (infinity && l.path.isDescendantOf(path)))) {
                        continue;
                    }
                    // Any overlap with an exclusive lock, on either side, is refused with 423.
                    if (exclusive || l.exclusive) {
                        response.sendError(SC_LOCKED);
                        return true;
                    }
                    // A shared lock joins an existing shared one only on the same path and depth.
                    // For example, a shared infinity lock on /a and a new shared depth-0 lock on
                    // /a/b overlap but stay separate locks. A joined lock keeps its first owner.
                    if (l.path.equals(path) && l.depth.equals(infinity ? "infinity" : "0")) {
                        lock = l;
                    }
                }

                if (lock != null) {
                    lock.tokens.add(token);
                    lock.setTimeout(timeout);
                } else {
                    lock = new LockInfo(path, exclusive, infinity ? "infinity" : "0", owner, timeout);
                    lock.tokens.add(token);
                    if (infinity) {
                        collectionLocks.add(lock);
                    } else {
                        // Depth-0 locks are keyed by path, so an expired entry left on this path
                        // is replaced; infinity locks go in a list that is scanned for coverage.
                        resourceLocks.put(path, lock);
                    }
                }
                if (!file.exists()) {
                    // Lock-null paths are grouped by parent so a PROPFIND of the parent can list
                    // them; the contains check stops a second lock on the same missing path from
                    // adding it twice.
                    List<Path> lockNullPaths = lockNullResources.get(path.getParent());
                    if (lockNullPaths == null) {
                        lockNullPaths = new ArrayList<Path>();
                        lockNullResources.put(path.getParent(), lockNullPaths);
                    }
                    if (!lockNullPaths.contains(path)) {
                        lockNullPaths.add(path);
                    }
                }
            }
            // The token header is sent only for a new or joined token; a refresh returns just the
            // body.
            response.setHeader("Lock-Token", "<" + token + ">");
        }

        XMLWriter xml = new XMLWriter();
        xml.writeXMLHeader();
        xml.writeElement("D", "prop" + generateNamespaceDeclarations(), 0);
        xml.writeElement("D", "lockdiscovery", 0);
        // lock is never null here: the refresh branch returns early when nothing matches, and the
        // create branch always sets it.
        lock.writeActiveLock(xml);
        xml.writeElement("D", "lockdiscovery", 1);
        xml.writeElement("D", "prop", 1);

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/xml; charset=\"UTF-8\"");
        Writer writer = response.getWriter();
        writer.write(xml.toString());
        writer.close();
        return true;
    }
}
