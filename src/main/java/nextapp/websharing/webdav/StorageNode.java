package nextapp.websharing.webdav;

/**
 * A node of the virtual WebDAV tree: the root and the storage catalogs are CatalogStorageNodes,
 * everything inside a catalog is a FileStorageNode.
 */
public abstract class StorageNode {

    /**
     * The last element of the node's path, used to build the paths of child nodes.
     */
    public abstract String getName();
}
