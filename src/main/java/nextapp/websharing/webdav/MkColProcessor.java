/*
 * Creates one folder for MKCOL, checking in order for a read-only area (403), a lock reported by
 * isLocked (423), an existing target (405) and a missing parent folder (409). It then calls mkdir,
 * whose failure is also 403. Intermediate folders are never created, so a client must make each
 * level in turn.
 */
package nextapp.websharing.webdav;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

public class MkColProcessor extends WebDavProcessor {

    public MkColProcessor(Configuration configuration) {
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
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
        } else {
            File file = ((FileStorageNode) new StorageModel(host).getStorageNode(path)).getFile();
            if (file.exists()) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            } else if (!file.getParentFile().isDirectory()) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
            } else if (file.mkdir()) {
                // Removes any lock-null list keyed by this path, the key lockNullResources uses
                // for a parent folder.
                lockNullResources.remove(path);
                response.setStatus(HttpServletResponse.SC_CREATED);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }
        return true;
    }
}
