/*
 * Maps request paths onto storage nodes. The empty path is a single lazily created root catalog
 * node, and a path whose first segment names a storage base known to the host becomes a file node
 * rooted at that base's user directory. Listing the root's children yields one catalog node per
 * available storage base, and listing a catalog path yields one file node per entry of the
 * matching directory.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;

public class StorageModel {
    private StorageNode rootNode;
    private Host host;

    /**
     * Uses only the first segment; nothing after it is checked.
     */
    public static boolean isInFileCatalog(Host host, Path path) {
        return host.getStorageBase(path.getCatalog()) != null;
    }

    public StorageModel(Host host) {
        this.host = host;
    }

    private synchronized StorageNode getRootNode() {
        if (rootNode == null) {
            rootNode = new CatalogStorageNode("/");
        }
        return rootNode;
    }

    /**
     * Returns null and logs the catalog name when it is unknown, and wraps a HostException in an
     * IOException that carries its text.
     */
    private synchronized File getBase(String catalogName) throws IOException {
        StorageBase storageBase = host.getStorageBase(catalogName);

        File file;
        if (storageBase == null) {
            Log.e("WebSharing", "No StorageBase for catalog name: " + catalogName);
            file = null;
        } else {
            try {
                file = host.getUserPath(storageBase, "/");
            } catch (HostException ex) {
                throw new IOException("Failed to retrieve user path: " + ex);
            }
        }
        return file;
    }

    public StorageBase getStorageBase(Path path) {
        return host.getStorageBase(path.getCatalog());
    }

    /**
     * Returns null for any non-empty path outside a known catalog.
     */
    public StorageNode getStorageNode(Path path) throws IOException {
        return path.length() == 0 ? getRootNode() :
                   (isInFileCatalog(host, path) ? new FileStorageNode(getBase(path.getCatalog()), path) : null);
    }

    /**
     * A directory that does not exist gives an empty result. Each child path is the parent plus
     * the entry name, so "music" with the entry "a.mp3" gives ["music", "a.mp3"].
     */
    public StorageNode[] getChildStorageNodes(Path path) throws IOException {
        StorageNode[] children;
        if (path.length() == 0) {
            StorageBase[] availableStorage = host.getAvailableStorage();
            children = new StorageNode[availableStorage.length];
            int childIndex = 0;
            for (StorageBase storageBase: availableStorage) {
                children[childIndex] = new CatalogStorageNode(storageBase.id);
                childIndex++;
            }
        } else if (isInFileCatalog(host, path)) {
            if (!isInFileCatalog(host, path)) {
                children = new FileStorageNode[0];
            } else {
                FileStorageNode fsn = new FileStorageNode(getBase(path.getCatalog()), path);
                File file = fsn.getFile();
                if (file.exists()) {
                    File[] childFiles = file.listFiles();
                    children = new StorageNode[childFiles.length];
                    for (int x = 0; x < childFiles.length; x++) {
                        Path childPath = new Path(path, childFiles[x].getName());
                        children[x] = new FileStorageNode(getBase(path.getCatalog()), childPath);
                    }
                } else {
                    children = new FileStorageNode[0];
                }
            }
        } else {
            children = new StorageNode[0];
        }
        return children;
    }
}
