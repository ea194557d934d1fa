/*
 * Resolves the requested file through the authenticated servlet base and hands it to FileProvider,
 * which picks the content type from the file name.
 */
package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;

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
        // Passing false for attachment lets the browser show the file instead of saving it; a
        // missing file still gets 404.
        FileProvider.sendFile(response, getUserFile(conn, host), null, false);
    }

    public int getPermissions() {
        return 257;
    }
}
