/*
 * Maps a catalog path onto a File under the user's root folder for that catalog; existence is
 * never checked, so callers test the File themselves.
 */
package nextapp.websharing.webdav;

import java.io.File;

/**
 * A node inside a storage catalog. The file need not exist.
 */
public class FileStorageNode extends StorageNode {
    private File file;
    private Path path;

    /**
     * @param base the user's root folder for the path's catalog
     * @param path the full path, catalog element included
     */
    public FileStorageNode(File base, Path path) {
        this.path = path;
        // A path holding only the catalog element, or nothing, is the base folder itself; deeper
        // paths resolve their catalog-relative part against it.
        this.file = path.length() <= 1 ? base : new File(base, path.getCatalogRelativePath());
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return path.getName();
    }
}
