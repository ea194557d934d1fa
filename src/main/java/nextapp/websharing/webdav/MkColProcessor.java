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

    // 0: authentication required
    protected int getAuthenticationMode() {
        return 0;
    }

    protected boolean isValidPath(Host host, HttpServletRequest request) {
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(host, path);
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Path path = getPath(request);
        if (isReadOnly(host, path)) {
            response.sendError(403);
        } else if (isLocked(request, path)) {
            response.sendError(423);
        } else {
            File file = ((FileStorageNode) new StorageModel(host).getStorageNode(path)).getFile();
            if (file.exists()) {
                response.sendError(405);
            } else if (!file.getParentFile().isDirectory()) {
                response.sendError(409);
            } else if (file.mkdir()) {
                lockNullResources.remove(path);
                response.setStatus(201);
            } else {
                response.sendError(403);
            }
        }
        return true;
    }
}
