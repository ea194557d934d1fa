/*
 * Carries a video's id, content type and title as read-only values; VideoImpl adds the video's
 * file location.
 */
package nextapp.websharing.host;

/**
 * Video metadata.
 */
public class Video {
    private int id;
    private String contentType;
    private String title;

    public Video(int id, int bucketId, String contentType, String title) {
        this.id = id;
        this.contentType = contentType;
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
