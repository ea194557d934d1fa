/*
 * Builds an immutable image selection through three factories, each of which fixes a mode and,
 * only for one folder, a folder id.
 */
package nextapp.websharing.host;

/**
 * Selects images: mode 2 is all images, 1 is one folder (bucket), 0 is the camera roll (files under
 * DCIM).
 */
public class ImageQuery {

    public static ImageQuery forAll() {
        return new ImageQuery(2, null);
    }

    public static ImageQuery forCameraRoll() {
        return new ImageQuery(0, null);
    }

    public static ImageQuery forFolderId(int folderId) {
        return new ImageQuery(1, folderId);
    }

    /**
     * Only the private constructor sets it, through the factories, so it is always 0, 1 or 2.
     */
    private int mode;
    private Integer folderId;

    private ImageQuery(int mode, Integer folderId) {
        this.mode = mode;
        this.folderId = folderId;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Null unless the query is for one folder.
     */
    public Integer getFolderId() {
        return folderId;
    }
}
