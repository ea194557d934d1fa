package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;

/**
 * Streams a file from the selected storage base, supporting HTTP byte ranges.
 */
public class FileStreamServlet 
extends AbstractStreamServlet {

    /**
     * @see nextapp.websharing.service.AbstractStreamServlet#process(nextapp.websharing.host.Host, nextapp.websharing.service.Connection)
     */
    protected StreamData process(Host host, Connection conn) 
    throws IOException, ServletException {
        // The "path" parameter is resolved by the host within the selected storage base. A
        // HostException is rethrown as a ServletException.
        StorageBase storageBase = getStorageBase(conn, host);
        File file;
        try {
            file = host.getUserPath(storageBase, conn.getRequest().getParameter("path"));
        } catch (HostException ex) {
            throw new ServletException(ex);
        }
        // The path is given as is, so verifyAccess keeps the file inside the user's root.
        if (!host.verifyAccess(file)) {
            throw new ServletException("Invalid access.");
        }
        // A null content type makes the base class derive it from the file name.
        return new StreamData(null, file);
    }
    
    public int getPermissions() {
        return 257;
    }
}
