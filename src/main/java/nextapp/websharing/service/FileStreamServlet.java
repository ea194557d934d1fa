package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;

import nextapp.websharing.host.Host;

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
        // A null content type makes the base class derive it from the file name.
        return new StreamData(null, getUserFile(conn, host));
    }
    
    public int getPermissions() {
        return 257;
    }
}
