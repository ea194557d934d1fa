/*
 * Answers PROPFIND with a 207 multistatus document for the target and, unless Depth is 0, for its
 * direct children and the lock-null resources recorded under it. process parses the optional body
 * into allprop, propname or a named property list, assigns namespace prefixes, then calls
 * writeResponse for each resource. writeResponse sorts each requested property into a 200 or 404
 * propstat using writeProperty, whose boolean result says whether the node has that property. Lock
 * details come from the shared lock tables through getLocks and lockNullResources.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.IOUtil;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropFindProcessor extends WebDavProcessor {

    /**
     * Order in which allprop and propname responses list properties; every name here must be
     * handled by writeProperty.
     */
    private static final String[] ALL_PROPERTIES = { "creationdate", "displayname", "resourcetype",
            "getcontentlength", "getcontenttype", "getlastmodified", "supportedlock", "lockdiscovery" };

    public PropFindProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Path path = getPath(request);
        // Depth 0 means the target only; 1, infinity or no header all map to MAX_DEPTH, but only
        // one level of children is ever listed below.
        int depth = "0".equals(request.getHeader("Depth")) ? 0 : MAX_DEPTH;

        // Requested properties: null for allprop, empty for propname, else namespace URI and local name pairs.
        List<String[]> properties = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        IOUtil.pipe(request.getInputStream(), body);
        if (body.size() > 0) {
            try {
                Element root = DomUtil.getDocumentBuilder().parse(
                        new InputSource(new ByteArrayInputStream(body.toByteArray()))).getDocumentElement();
                // If the body holds both propname and prop, whichever comes last decides; allprop,
                // or any other element, leaves the list null.
                for (Element child : DomUtil.getChildElements(root)) {
                    if ("propname".equals(child.getLocalName())) {
                        properties = new ArrayList<String[]>();
                    } else if ("prop".equals(child.getLocalName())) {
                        properties = new ArrayList<String[]>();
                        for (Element property : DomUtil.getChildElements(child)) {
                            // A property element without a namespace records a null URI, which
                            // never gets a prefix and is always reported as not found.
                            properties.add(new String[] { property.getNamespaceURI(), property.getLocalName() });
                        }
                    }
                }
            } catch (SAXException ex) {
                Log.e("WebSharing", "WebDav Error", ex);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return true;
            }
        }
        // propname is signalled by an empty list, so a prop element with no children is treated
        // the same way.
        boolean propName = properties != null && properties.isEmpty();

        StorageModel storageModel = new StorageModel(host);
        StorageNode node = storageModel.getStorageNode(path);
        // A missing file is still answered when a lock-null resource exists at the path, so
        // clients can see locks they made on names not yet written.
        if (node == null || (node instanceof FileStorageNode && !((FileStorageNode) node).getFile().exists()
                && !isLockNullResource(path))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return true;
        }

        // Foreign namespaces get "nsN" prefixes, declared on the multistatus element.
        StringBuffer namespaceDeclarations = new StringBuffer(generateNamespaceDeclarations());
        Map<String, String> nsUriToNs = new HashMap<String, String>();
        nsUriToNs.put(DEFAULT_NAMESPACE, DAV_NS);
        if (properties != null) {
            for (String[] property : properties) {
                if (property[0] != null && !nsUriToNs.containsKey(property[0])) {
                    // The map already holds the DAV entry, so the first foreign namespace gets ns0
                    // and the next ns1; a repeated URI keeps its prefix.
                    String ns = "ns" + (nsUriToNs.size() - 1);
                    nsUriToNs.put(property[0], ns);
                    namespaceDeclarations.append(" xmlns:" + ns + "=\"" + XMLWriter.escape(property[0]) + "\"");
                }
            }
        }

        // RFC 1123 date format for getlastmodified. The US locale keeps day and month names in
        // English, and the GMT time zone matches the literal suffix. A new instance is made for
        // each request because SimpleDateFormat is not thread-safe.
        SimpleDateFormat lastModifiedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        lastModifiedFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        XMLWriter xml = new XMLWriter();
        xml.writeXMLHeader();
        xml.writeElement("D", "multistatus" + namespaceDeclarations.toString(), 0);
        writeResponse(xml, path, node, properties, propName, nsUriToNs, lastModifiedFormat);
        if (depth > 0 && isCollection(node)) {
            for (StorageNode child : storageModel.getChildStorageNodes(path)) {
                writeResponse(xml, new Path(path, child.getName()), child, properties, propName, nsUriToNs,
                        lastModifiedFormat);
            }
            List<Path> lockNullPaths = lockNullResources.get(path);
            if (lockNullPaths != null) {
                // Iterates a copy so changes to the shared list cannot disturb this loop.
                for (Path lockNullPath : new ArrayList<Path>(lockNullPaths)) {
                    // A PUT or MKCOL since the lock made it a real child, already listed above.
                    StorageNode lockNullNode = storageModel.getStorageNode(lockNullPath);
                    // Both the registration and a lock on exactly this path must still be present.
                    if (isLockNullResource(lockNullPath) && !((FileStorageNode) lockNullNode).getFile().exists()) {
                        writeResponse(xml, lockNullPath, lockNullNode, properties, propName, nsUriToNs,
                                lastModifiedFormat);
                    }
                }
            }
        }
        xml.writeElement("D", "multistatus", 1);

        response.setStatus(SC_MULTI_STATUS);
        response.setContentType("text/xml; charset=\"UTF-8\"");
        Writer writer = response.getWriter();
        writer.write(xml.toString());
        writer.close();
        return true;
    }

    private static boolean isCollection(StorageNode node) {
        // Catalog nodes are always collections; any other node type is cast to FileStorageNode and
        // would fail the cast.
        return node instanceof CatalogStorageNode || ((FileStorageNode) node).getFile().isDirectory();
    }

    /**
     * A lock-null resource is a locked path without a file, listed under its parent collection.
     */
    private boolean isLockNullResource(Path path) {
        // Registration alone is not enough: a lock on exactly this path must still be returned by
        // getLocks, so a lock-null entry whose lock is gone is ignored.
        List<Path> lockNullPaths = lockNullResources.get(path.getParent());
        if (lockNullPaths == null || !lockNullPaths.contains(path)) {
            return false;
        }
        for (LockInfo lock : getLocks(path)) {
            if (lock.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private void writeResponse(XMLWriter xml, Path path, StorageNode node, List<String[]> properties,
            boolean propName, Map<String, String> nsUriToNs, SimpleDateFormat lastModifiedFormat) {
        List<String[]> notFound = new ArrayList<String[]>();
        xml.writeElement("D", "response", 0);
        writeHrefXML(path, xml);
        xml.writeElement("D", "propstat", 0);
        xml.writeElement("D", "prop", 0);
        // allprop and propname both go over the fixed list; writeProperty skips names the node
        // lacks, so propname never offers getcontentlength for a folder.
        if (properties == null || propName) {
            for (String property : ALL_PROPERTIES) {
                writeProperty(xml, property, path, node, propName, lastModifiedFormat);
            }
        } else {
            for (String[] property : properties) {
                // Only DAV: properties are known; e.g. DAV:getcontentlength on a folder, or any
                // property in a foreign namespace, goes to the 404 propstat.
                if (!DEFAULT_NAMESPACE.equals(property[0])
                        || !writeProperty(xml, property[1], path, node, false, lastModifiedFormat)) {
                    notFound.add(property);
                }
            }
        }
        xml.writeElement("D", "prop", 1);
        xml.writeElement("D", "status", 0);
        xml.writeText("HTTP/1.1 200 " + SC_OK_TEXT);
        xml.writeElement("D", "status", 1);
        xml.writeElement("D", "propstat", 1);
        // The 404 propstat is written only when something was missing; its elements are empty and
        // use the prefix assigned in process.
        if (!notFound.isEmpty()) {
            xml.writeElement("D", "propstat", 0);
            xml.writeElement("D", "prop", 0);
            for (String[] property : notFound) {
                xml.writeElement(nsUriToNs.get(property[0]), property[1], 2);
            }
            xml.writeElement("D", "prop", 1);
            xml.writeElement("D", "status", 0);
            xml.writeText("HTTP/1.1 404 " + SC_NOT_FOUND_TEXT);
            xml.writeElement("D", "status", 1);
            xml.writeElement("D", "propstat", 1);
        }
        xml.writeElement("D", "response", 1);
    }

    /**
     * Writes one DAV: property of a node, or only its empty element when nameOnly is set.
     *
     * @return false if the node does not have the property
     */
    private boolean writeProperty(XMLWriter xml, String name, Path path, StorageNode node, boolean nameOnly,
            SimpleDateFormat lastModifiedFormat) {
        // Catalog nodes have no file, so they only get displayname and resourcetype.
        File file = node instanceof FileStorageNode ? ((FileStorageNode) node).getFile() : null;
        String value = null;
        // creationdate is written from lastModified in ISO form through getISOCreationDate.
        if ("creationdate".equals(name) && file != null && file.exists()) {
            value = getISOCreationDate(file.lastModified());
        } else if ("displayname".equals(name)) {
            // Node names are escaped because they are written as element text.
            value = XMLWriter.escape(node.getName());
        } else if ("getcontentlength".equals(name) && file != null && file.isFile()) {
            value = Long.toString(file.length());
        } else if ("getcontenttype".equals(name) && file != null && file.isFile()) {
            value = ContentTypes.getContentType(file.getName());
        } else if ("getlastmodified".equals(name) && file != null && file.exists()) {
            value = lastModifiedFormat.format(new Date(file.lastModified()));
        } else if (!"resourcetype".equals(name) && !(file != null && ("supportedlock".equals(name)
                || "lockdiscovery".equals(name)))) {
            // Unknown names, and known ones whose file condition failed (e.g. creationdate of a
            // lock-null path), are reported as absent. Only resourcetype, and supportedlock and
            // lockdiscovery on file nodes, get past here without a value.
            return false;
        }

        // For propname only the empty element is written, and only after the checks above, so only
        // names the node has appear.
        if (nameOnly) {
            xml.writeElement("D", name, 2);
        } else if (value != null) {
            xml.writeElement("D", name, 0);
            xml.writeText(value);
            xml.writeElement("D", name, 1);
        } else if ("resourcetype".equals(name)) {
            // A collection's resourcetype contains an empty collection element; a plain file's is
            // empty.
            if (isCollection(node)) {
                xml.writeElement("D", name, 0);
                xml.writeElement("D", "collection", 2);
                xml.writeElement("D", name, 1);
            } else {
                xml.writeElement("D", name, 2);
            }
        } else if ("supportedlock".equals(name)) {
            xml.writeElement("D", name, 0);
            // Both exclusive and shared write locks are offered, matching what LockProcessor
            // accepts.
            for (String scope : new String[] { "exclusive", "shared" }) {
                xml.writeElement("D", "lockentry", 0);
                xml.writeElement("D", "lockscope", 0);
                xml.writeElement("D", scope, 2);
                xml.writeElement("D", "lockscope", 1);
                xml.writeElement("D", "locktype", 0);
                xml.writeElement("D", "write", 2);
                xml.writeElement("D", "locktype", 1);
                xml.writeElement("D", "lockentry", 1);
            }
            xml.writeElement("D", name, 1);
        } else {
            xml.writeElement("D", name, 0);
            // Every lock getLocks returns for the path is written; with none, lockdiscovery is
            // empty.
            for (LockInfo lock : getLocks(path)) {
                lock.writeActiveLock(xml);
            }
            xml.writeElement("D", name, 1);
        }
        return true;
    }
}
