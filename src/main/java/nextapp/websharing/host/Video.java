package nextapp.websharing.host;

/**
 * Video metadata.
 */
public class Video {
    private int id;
    private int bucketId;
    private String contentType;
    private String title;

    public Video(int id, int bucketId, String contentType, String title) {
        this.id = id;
        this.bucketId = bucketId;
        this.contentType = contentType;
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public int getId() {
        return id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public String getTitle() {
        return title;
    }
}
