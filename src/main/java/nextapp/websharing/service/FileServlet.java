package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;

/**
 * Sends a file of the selected storage base inline, without byte ranges.
 */
public class FileServlet 
extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        File file;
        try {
            file = host.getUserPath(getStorageBase(conn, host), request.getParameter("path"));
        } catch (HostException ex) {
            throw new ServletException(ex);
        }
        if (!host.verifyAccess(file)) {
            throw new ServletException("Invalid access.");
        }
        FileProvider.sendFile(response, file, null, false);
    }

    public int getPermissions() {
        return 257;
    }
}
