/*
 * Handles WebDAV PUT by writing the request body to the file the path names, after the read-only
 * and lock checks. A plain request streams the body straight into the target. A request with a
 * range first goes through partialPut, which builds a complete copy in the catalog's upload cache
 * from the old file plus the new bytes, and that copy is then piped into the target. On success
 * the path's lock-null marker is cleared, 201 is set and non-empty files are passed to the host's
 * media scan.
 */
package nextapp.websharing.webdav;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.util.IOUtil;

public class PutProcessor extends WebDavProcessor {
    /**
     * Size of the read and copy buffers used in partialPut.
     */
    private static final int BUFFER_SIZE = 4096;

    public PutProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    /**
     * Paths outside a file catalog are rejected before authentication, so the handler leaves them
     * unhandled.
     */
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
            Range range = Range.forRequest(request);
            InputStream in = null;
            if (range == null) {
                in = request.getInputStream();
            } else {
                File contentFile = partialPut(host, request, range, path);
                in = new FileInputStream(contentFile);
            }

            StorageModel storageModel = new StorageModel(host);
            // The parent directory must already exist, because PUT never creates intermediate
            // directories; the opened input stream is closed before the failure is thrown.
            FileStorageNode containerNode = (FileStorageNode) storageModel.getStorageNode(path.getParent());
            if (!containerNode.getFile().exists()) {
                in.close();
                throw new IOException("Collection containing " + path + " does not exist.");
            }

            FileStorageNode fileNode = (FileStorageNode) storageModel.getStorageNode(path);
            File outFile = fileNode.getFile();
            // FileOutputStream creates or truncates the target, so the full content replaces it,
            // whether it comes from the body or from the merged cache file.
            FileOutputStream out = new FileOutputStream(outFile);
            IOUtil.pipe(in, out);
            // A successful write turns a lock-null resource into a real one, so its entry in the
            // shared lockNullResources table is dropped.
            lockNullResources.remove(path);
            response.setStatus(HttpServletResponse.SC_CREATED);

            // Empty or missing results are not passed to the media scan.
            if (outFile.exists() && outFile.length() > 0) {
                host.scanMedia(new File[] {outFile});
            }
        }
        return true;
    }

    protected File partialPut(Host host, HttpServletRequest req, Range range, Path path)
            throws IOException {
        // Slashes become dots to give one flat cache file name: "music/a/b.mp3" becomes
        // "music.a.b.mp3".
        String convertedResourcePath = path.toString().replace('/', '.');
        File contentFile = new File(host.getUploadCachePath(host.getStorageBase(path.getCatalog())), convertedResourcePath);

        // deleteOnExit is registered only when this call created the file; an existing cache file
        // is reused and written again from offset zero.
        if (contentFile.createNewFile()) {
            contentFile.deleteOnExit();
        }

        RandomAccessFile randomAccessContentFile = new RandomAccessFile(contentFile, "rw");

        try {
            StorageModel storageModel = new StorageModel(host);
            StorageNode oldNode = storageModel.getStorageNode(path);
            FileStorageNode oldFileNode = null;
            // Only file nodes have content to copy, so a null node or any other kind of node
            // leaves the cache file without old content.
            if (oldNode instanceof FileStorageNode) {
                oldFileNode = (FileStorageNode) oldNode;
            }

            // copy any old file content
            if (oldFileNode != null) {
                BufferedInputStream oldFileStream = new BufferedInputStream(new FileInputStream(
                        oldFileNode.getFile()), PutProcessor.BUFFER_SIZE);

                byte[] copyBuffer = new byte[PutProcessor.BUFFER_SIZE];
                int bytesRead;
                try {
                    while ((bytesRead = oldFileStream.read(copyBuffer)) != -1) {
                        randomAccessContentFile.write(copyBuffer, 0, bytesRead);
                    }
                } finally {
                    oldFileStream.close();
                }
            }

            // write range
            randomAccessContentFile.setLength(range.getLength());
            randomAccessContentFile.seek(range.getStart());

            byte[] transferBuffer = new byte[PutProcessor.BUFFER_SIZE];
            BufferedInputStream requestBufInStream = new BufferedInputStream(req.getInputStream(),
                    PutProcessor.BUFFER_SIZE);
            int bytesRead;
            while ((bytesRead = requestBufInStream.read(transferBuffer)) != -1) {
                randomAccessContentFile.write(transferBuffer, 0, bytesRead);
            }
            requestBufInStream.close();
        } finally {
            // The random-access file is closed in every case, but the cache file itself stays on
            // disk for the caller to read.
            randomAccessContentFile.close();
        }
        return contentFile;
    }
}
