/*
 * Describes one storage location as an id, a display name and a filesystem path. Equality and
 * hashing use the id alone, and a static helper picks an entry from an array by id.
 */
package nextapp.websharing.host;

import java.io.Serializable;

public class StorageBase implements Serializable {
    
    /**
     * Returns the element whose id equals the given id. If nothing matches, it falls back to the
     * first element: for example, looking up "b" in [a, c] returns a. It returns null only when
     * the array is null or empty.
     */
    public static StorageBase find(String id, StorageBase[] storageBases) {
        if (storageBases == null || storageBases.length == 0) return null;
        for (StorageBase storageBase: storageBases) {
            if (storageBase.id.equals(id)) return storageBase;
        }
        return storageBases[0];
    }
    
    public final String id;
    public final String path;
    public final String displayName;

    /**
     * Display name and path are required. The id is stored without a check.
     */
    public StorageBase(String id, String displayName, String path) {
        if (displayName == null) {
            throw new IllegalArgumentException("Display name cannot be null.");
        }
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        this.id = id;
        this.path = path;
        this.displayName = displayName;
    }
    
    /**
     * Two bases with the same id are equal even if their paths or display names differ, which
     * keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StorageBase)) {
            return false;
        } else {
            StorageBase sb = (StorageBase) o;
            return this.id.equals(sb.id);
        }
    }
    
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
    
    /**
     * Produces, for example, StorageBase sd "Card" /mnt/sd: the id, the quoted display name, then
     * the path.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("StorageBase ");
        result.append(id);
        result.append(" ");
        result.append("\"");
        result.append(displayName);
        result.append("\"");
        result.append(" ");
        result.append(path);
        return result.toString();
    }
}
