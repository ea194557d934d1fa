/*
 * Names one media volume by id, display name, volume name and storage base. Equality and hashing
 * use only the id, so two indices with the same id match in sets and maps whatever their other
 * fields hold.
 */
package nextapp.websharing.host;

public class MediaIndex {
    public final String displayName;
    public final String id;
    public final StorageBase storageBase;
    public final String volumeName;
    
    public MediaIndex(String id, String displayName, String volumeName, StorageBase storageBase) {
    	this.id = id;
    	this.volumeName = volumeName;
		this.displayName = displayName;
		this.storageBase = storageBase;
    }
    
    @Override
    public boolean equals(Object object) {
    	if (!(object instanceof MediaIndex)) {
    		return false;
    	}
    	
    	MediaIndex other = (MediaIndex) object;
    	return id.equals(other.id);
    }
    
    /**
     * Returns null for a null or empty array, otherwise the element whose id matches. With no
     * match it returns the first element, so find("x", [a, b]) returns a.
     */
    public static MediaIndex find(String id, MediaIndex[] indices) {
    	if (indices == null || indices.length == 0) {
    		return null;
    	}
    	
    	for (MediaIndex i : indices) {
    		if (i.id.equals(id)) {
    			return i;
    		}
    	}
    	
    	return indices[0];
    }
    
    @Override
    public int hashCode() {
    	return id.hashCode();
    }
    
    @Override
    public String toString() {
    	return "MediaIndex " + id + " \"" + displayName + "\" " + volumeName + ", storage=" + storageBase;
    }
}
