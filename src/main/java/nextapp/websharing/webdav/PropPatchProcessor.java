/*
 * Answers a WebDAV PROPPATCH request: after the catalog, read-only, lock and empty-body checks, it
 * parses the XML body, gathers every property named under set or remove, and reports each one back
 * with a 200 OK status inside a 207 multistatus document. Property names are kept in first-seen
 * order in a map from local name to namespace URI. A second map gives each distinct URI a
 * generated prefix, which is declared once and then reused for the property elements.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropPatchProcessor extends WebDavProcessor {

    public PropPatchProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        Path path = getPath(request);

        // Returning false leaves the request unhandled for the caller, so no response is written
        // for paths outside a file catalog.
        if (!StorageModel.isInFileCatalog(host, path)) {
            return false;
        }

        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return true;
        }

        if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
            return true;
        }

        // getContentLength returns -1 when the length is unknown, so only a body declared as
        // exactly zero bytes is rejected here; bodies of unknown length go on to the parser.
        if (request.getContentLength() == 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        }

        // No properties are stored; every requested property is simply reported as 200 OK.
        DocumentBuilder builder = DomUtil.getDocumentBuilder();

        // Map of properties:
        // Key: localName
        // Value: namespaceURI
        Map<String, String> propertyToNsUri = new LinkedHashMap<String, String>();

        try {
            // parse the DOM
            InputSource inputSource = new InputSource(request.getInputStream());
            Document document = builder.parse(inputSource);
            Element root = document.getDocumentElement();

            // propertyupdate
            Element[] children = DomUtil.getChildElements(root);
            for (Element child: children) {
                // Only grandchildren named prop under set or remove count, and they are matched by
                // local name, so any prefix is accepted. A property listed twice keeps one entry
                // at its first position, with the namespace of its last occurrence.
                if ("set".equals(child.getLocalName()) || "remove".equals(child.getLocalName())) {
                    Element[] grandChildren = DomUtil.getChildElements(child);
                    for (Element grandChild: grandChildren) {
                        if ("prop".equals(grandChild.getLocalName())) {
                            Element[] properties = DomUtil.getChildElements(grandChild);
                            for (Element element: properties) {
                                propertyToNsUri.put(element.getLocalName(), element.getNamespaceURI());
                            }
                        }
                    }
                }
            }

        } catch (SAXException ex) {
            // invalid XML in PROPPATCH request.
            Log.e("WebSharing", "WebDav Error", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        } catch (IOException ex) {
            Log.e("WebSharing", "WebDav Error", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        }

        // Generate compact set of namespace to prefix mappings for enclosing element
        StringBuffer namespaceDeclarations = new StringBuffer(generateNamespaceDeclarations());
        // Prefixes are handed out per distinct URI in property order: author and title in "urn:a"
        // and color in "urn:b" yield ns0 for urn:a and ns1 for urn:b, each declared once.
        Map<String, String> nsUriToNs = new HashMap<String, String>();
        int nsIndex = 0;
        for (String nsUri: propertyToNsUri.values()) {
            if (!nsUriToNs.containsKey(nsUri)) {
                nsUriToNs.put(nsUri, "ns" + nsIndex);
                namespaceDeclarations.append(" xmlns:ns" + nsIndex + "=\"" + nsUri + "\"");
                nsIndex++;
            }
        }

        // Generate response
        String statusText = "HTTP/1.1 200 OK";
        XMLWriter generatedXML = new XMLWriter();
        generatedXML.writeXMLHeader();
        // element types: 0 opening, 1 closing, 2 no content
        generatedXML.writeElement("D", "multistatus" + namespaceDeclarations.toString(), 0);
        generatedXML.writeElement("D", "response", 0);
        writeHrefXML(path, generatedXML);
        // Writes one propstat per property, each holding an empty property element (type 2) under
        // its generated prefix and the same 200 status line.
        for (String propertyName: propertyToNsUri.keySet()) {
            String ns = nsUriToNs.get(propertyToNsUri.get(propertyName));

            generatedXML.writeElement("D", "propstat", 0);
            generatedXML.writeElement("D", "prop", 0);
            generatedXML.writeElement(ns, propertyName, 2);
            generatedXML.writeElement("D", "prop", 1);
            generatedXML.writeElement("D", "status", 0);
            generatedXML.writeText(statusText);
            generatedXML.writeElement("D", "status", 1);
            generatedXML.writeElement("D", "propstat", 1);
        }
        generatedXML.writeElement("D", "response", 1);
        generatedXML.writeElement("D", "multistatus", 1);

        // Send generated XML
        response.setStatus(SC_MULTI_STATUS);
        response.setContentType("text/xml; charset=\"UTF-8\"");
        Writer writer = response.getWriter();
        writer.write(generatedXML.toString());
        writer.close();
        return true;
    }
}
