/*
 * Sends a file's bytes for GET and POST and only its headers for HEAD, after authentication is
 * required and isValidPath has confined the path to a file catalog.
 */
package nextapp.websharing.webdav;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.IOUtil;

/**
 * Serves GET, HEAD and POST of files; anything else is not found.
 */
public class GetProcessor extends WebDavProcessor {

    public GetProcessor(Configuration configuration) {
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
        // The cast relies on isValidPath having limited requests to file catalogs, whose nodes
        // this code treats as FileStorageNode.
        File file = ((FileStorageNode) new StorageModel(host).getStorageNode(path)).getFile();
        // Directories and missing files both fail isFile and get 404.
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(ContentTypes.getContentType(file.getName()));
            // The length is set from the file size so HEAD reports the same length as GET, without
            // a body.
            response.setHeader("Content-Length", Long.toString(file.length()));
            if (!"HEAD".equals(request.getMethod())) {
                IOUtil.pipe(new FileInputStream(file), response.getOutputStream());
            }
        }
        return true;
    }
}
