/*
 * Handles the sync POST: it reads the body as text, builds a Connection from it, parses it into a
 * DOM, passes it to Synchronizer.sync and serializes the returned document as UTF-8 XML with
 * caching disabled. Failures map to HTTP statuses: access denied gives 403, malformed XML, numbers
 * or reads give 400, and host failures give 500 after being logged.
 */
package nextapp.websharing.service;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.util.CacheUtil;
import nextapp.websharing.util.DomUtil;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The sync API: a POSTed request document is run through the <code>Synchronizer</code> and the
 * response document is returned. This servlet may create the session and its Host.
 */
public class ServiceServlet 
extends AuthenticatedServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // The body is read before any parameter, which could otherwise consume a form body.
        if (request.getCharacterEncoding() == null) {
            // Without a declared charset the reader would fall back to the servlet default, so
            // UTF-8 is assumed instead.
            request.setCharacterEncoding("UTF-8");
        }
        // The body is kept as a string because both the Connection and the XML parser take it.
        String body = IOUtils.toString(request.getReader());

        Connection conn = new Connection(request, body);
        Host host = getHost(conn, false);
        
        String result;
        try {
            Document requestDocument = DomUtil.getDocumentBuilder().parse(new InputSource(new StringReader(body)));
            Document responseDocument = Synchronizer.sync(host, conn, requestDocument, conn.isHashVerified());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(responseDocument), new StreamResult(out));
            result = out.toString();
        } catch (AccessDeniedException ex) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (SAXException | NumberFormatException | IOException ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } catch (HostException ex) {
            host.log("Sync failed.", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (TransformerException ex) {
            // A transform failure is not mapped to a status code but surfaces as a
            // ServletException.
            throw new ServletException(ex);
        }
        
        response.setContentType("text/xml; charset=UTF-8");
        // Nothing is written until the whole document has been serialized, so any error above can
        // still set its own status.
        CacheUtil.setCacheDisableHeaders(response);
        response.getWriter().write(result);
    }

    public int getPermissions() {
        return 4;
    }
}
