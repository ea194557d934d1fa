/*
 * Handles WebDAV DELETE for paths inside the file catalogs. It refuses read-only or locked paths,
 * answers 404 for a missing file, and otherwise removes the file through FileOperations, replying
 * 204 on success. The static remove is shared with CopyProcessor for replacing targets and
 * removing moved sources.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.FileOperations;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;

public class DeleteProcessor extends WebDavProcessor {

    public DeleteProcessor(Configuration configuration) {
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
        // The checks run in a fixed order, so a path that is both read-only and locked reports
        // 403.
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
        } else {
            StorageModel storageModel = new StorageModel(host);
            if (!((FileStorageNode) storageModel.getStorageNode(path)).getFile().exists()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else if (remove(host, storageModel, path)) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }
        return true;
    }

    /**
     * Removes a file or a folder tree through FileOperations, which also unscans the media.
     */
    static boolean remove(Host host, StorageModel storageModel, Path path) throws IOException {
        try {
            // The storage base, the parent's catalog-relative path and the name locate the item;
            // any status other than STATUS_OK counts as failure.
            return FileOperations.remove(host, storageModel.getStorageBase(path),
                    path.getParent().getCatalogRelativePath(), path.getName()) == FileOperations.STATUS_OK;
        } catch (HostException ex) {
            // HostException is wrapped so callers handle only IOException; only its text is
            // carried over, not its stack trace.
            throw new IOException("Failed to remove " + path + ": " + ex);
        }
    }
}
