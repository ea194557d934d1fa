/*
 * Holds only the name given at construction and has no other state of its own.
 */
package nextapp.websharing.webdav;

/**
 * A virtual collection without a backing file: the root ("/") or one storage catalog, named by
 * the StorageBase id.
 */
public class CatalogStorageNode extends StorageNode {
    private String name;

    public CatalogStorageNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
