/*
 * Carries an image folder's id and name; the id is the value ImageQuery.forFolderId takes.
 */
package nextapp.websharing.host;

/**
 * A folder (media library bucket) holding images.
 */
public class ImageFolder {
    private int id;
    private String name;

    public ImageFolder(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
