/*
 * Extends Image with the file paths of the image and its thumbnail. Both paths start null and are
 * filled in through setters after construction.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.Image;

/**
 * An image with the file paths of the image and of its thumbnail.
 */
public class ImageImpl extends Image {

    private String imageLocation;
    private String thumbnailImageLocation;

    public ImageImpl(int id, int bucketId, String contentType, String thumbnailContentType, long date) {
        super(id, bucketId, contentType, thumbnailContentType, date);
    }

    /**
     * Returns null until setImageLocation is called, because the constructor sets neither path;
     * the thumbnail path behaves the same way.
     */
    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public String getThumbnailImageLocation() {
        return thumbnailImageLocation;
    }

    public void setThumbnailImageLocation(String thumbnailImageLocation) {
        this.thumbnailImageLocation = thumbnailImageLocation;
    }
}
