/*
 * Pairs a media index with an integer id so the same numeric id in different indices stays
 * distinct. Equality needs equal ids and the very same MediaIndex reference. The hash XORs both
 * parts, and toString prints them as index/id.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.MediaIndex;

public class ContentId {

    private MediaIndex mediaIndex;
    private int id;

    public ContentId(MediaIndex mediaIndex, int id) {
        this.mediaIndex = mediaIndex;
        this.id = id;
    }
    
    @Override
    public int hashCode() {
        // Integer.valueOf(id).hashCode() is the id itself, so id 5 gives the index's hash XOR 5.
        return mediaIndex.hashCode() ^ Integer.valueOf(id).hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContentId) {
            ContentId other = (ContentId) obj;
            // The media index is compared with ==, not equals().
            return id == other.id && mediaIndex == other.mediaIndex;
        }
        return false;
    }

    public MediaIndex getMediaIndex() {
        return mediaIndex;
    }
    
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return mediaIndex + "/" + id;
    }
    
    
}
