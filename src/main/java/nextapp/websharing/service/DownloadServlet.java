/*
 * Resolves the folder through the host and builds a File for each requested item. It registers a
 * download operation with the host for as long as the response is being written, then unregisters
 * it.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;

/**
 * Downloads the "item"s of the folder "path": one regular file as an attachment, anything else
 * as a zip named after the folder.
 */
public class DownloadServlet 
extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        File folder;
        try {
            folder = host.getUserPath(getStorageBase(conn, host), request.getParameter("path"));
        } catch (HostException ex) {
            // A path the host rejects becomes a ServletException, so nothing is sent and no
            // operation is registered.
            throw new ServletException(ex);
        }
        String[] items = request.getParameterValues("item");
        if (items == null) {
            // With no item parameters the array is empty, which takes the zip path.
            items = new String[0];
        }
        File[] files = new File[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item name is joined to the folder exactly as it was given.
            files[i] = new File(folder, items[i]);
        }
        
        Host.OperationHandle operation = host.registerOperation(Host.OPERATION_DOWNLOAD);
        try {
            // The single-file shortcut needs the one item to be a regular file and verifyAccess to
            // pass; otherwise even a single file is sent as a zip.
            if (files.length == 1 && files[0].isFile() && host.verifyAccess(files[0])) {
                FileProvider.sendFile(response, files[0], null, true);
            } else {
                // A folder with an empty name, such as a root, is sent as "Files.zip".
                String name = folder.getName().length() == 0 ? "Files" : folder.getName();
                ZipProvider.sendFiles(response, host, name + ".zip", files, true);
            }
        } finally {
            // Running in finally, this unregisters the operation even when sending fails.
            host.unregisterOperation(operation);
        }
    }

    public int getPermissions() {
        return 257;
    }
}
