/*
 * Answers OPTIONS with the DAV compliance classes and the allowed methods. No authentication is
 * required, so clients can probe the server before sending credentials. DAV 1,2 advertises class
 * 2, the locking that LOCK and UNLOCK provide.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

public class OptionsProcessor extends WebDavProcessor {

    public OptionsProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_NONE;
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setHeader("DAV", "1,2");
        response.setHeader("Allow", "OPTIONS, GET, HEAD, POST, PUT, DELETE, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, "
                + "LOCK, UNLOCK");
        response.setStatus(HttpServletResponse.SC_OK);
        return true;
    }
}
