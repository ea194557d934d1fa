/*
 * Handles WebDAV COPY and, with the move flag, MOVE inside the file catalogs. It canonicalizes the
 * Destination header and checks read-only state, locks, existence, nesting and Overwrite. It then
 * renames or copies recursively, removing replaced targets and moved sources through
 * DeleteProcessor.remove and keeping the host's media scan in step. Every outcome is answered
 * here, so process always returns true.
 */
package nextapp.websharing.webdav;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.FileUtil;

import org.mortbay.util.URIUtil;

/**
 * COPY, and the base of MOVE, which also removes the source.
 */
public class CopyProcessor extends WebDavProcessor {
    /**
     * True for MOVE: the source must then also be writable and unlocked, and it is removed
     * afterwards.
     */
    private boolean move;

    public CopyProcessor(Configuration configuration) {
        this(configuration, false);
    }

    protected CopyProcessor(Configuration configuration, boolean move) {
        super(configuration);
        this.move = move;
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
        String destination = request.getHeader("Destination");
        // Canonicalised as Jetty does with the request URI, so ".." cannot climb out of the user's root.
        destination = destination == null ? null : URIUtil.canonicalPath(decodeHttpPath(destination));
        // Without a Destination header there is nothing to copy to, so the answer is 400.
        if (destination == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return true;
        }
        Path destinationPath = new Path(destination);

        if (isReadOnly(host, destinationPath) || (move && isReadOnly(host, path))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, destinationPath) || (move && isLocked(request, path))) {
            response.sendError(SC_LOCKED);
        } else {
            StorageModel storageModel = new StorageModel(host);
            File source = ((FileStorageNode) storageModel.getStorageNode(path)).getFile();
            File target = ((FileStorageNode) storageModel.getStorageNode(destinationPath)).getFile();
            // Only an Overwrite of "F", in any case, disables overwriting. An absent header
            // becomes the text "null" and so allows it.
            boolean overwrite = !"F".equalsIgnoreCase(String.valueOf(request.getHeader("Overwrite")).trim());
            boolean existed = target.exists();
            if (!source.exists()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else if (destinationPath.isDescendantOf(path) || path.isDescendantOf(destinationPath)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else if (existed && !overwrite) {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
            } else if (!target.getParentFile().isDirectory()) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
            } else if (existed && !DeleteProcessor.remove(host, storageModel, destinationPath)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else {
                // For MOVE a rename is tried first. If it fails, as across file systems, the tree
                // is copied and the source is then removed.
                if (!move || !source.renameTo(target)) {
                    copy(source, target);
                    if (move && !DeleteProcessor.remove(host, storageModel, path)) {
                        throw new IOException("Failed to remove " + path + " after copying it.");
                    }
                } else {
                    // After a rename the old location is unscanned here; in the copy-and-remove
                    // case DeleteProcessor.remove goes through FileOperations, which unscans it.
                    host.scanMediaDelete(new File[] {source});
                }
                host.scanMedia(new File[] {target});
                // 201 for a new resource, 204 when an existing one was replaced.
                response.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
            }
        }
        return true;
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdir()) {
                throw new IOException("Failed to create " + target);
            }
            for (File child : source.listFiles()) {
                copy(child, new File(target, child.getName()));
            }
        } else {
            FileUtil.copyFile(source, target);
        }
    }
}
