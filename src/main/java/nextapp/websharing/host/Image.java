/*
 * Describes one indexed image, as returned in ImageManager query results: its id, folder bucket,
 * content types, date and thumbnail size.
 */
package nextapp.websharing.host;

public class Image {
	private int bucketId;
	private String bucketDisplayName;
	private String contentType;
	private long date;
	private int id;
	private String thumbnailContentType;
	private int thumbnailHeight;
	private int thumbnailWidth;
	
	/**
	 * Thumbnail size is not a constructor argument; it starts at 0 and is set afterwards through
	 * the setters.
	 */
	public Image(int id, int bucketId, String contentType, String thumbnailContentType, long date) {
		this.id = id;
		this.bucketId = bucketId;
		this.contentType = contentType;
		this.thumbnailContentType = thumbnailContentType;
		this.date = date;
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
	
	public String getBucketDisplayName() {
		return bucketDisplayName;
	}
	
	public long getDate() {
		return date;
	}

	public String getThumbnailContentType() {
		return thumbnailContentType;
	}
	
	public int getThumbnailHeight() {
		return thumbnailHeight;
	}
	
	public int getThumbnailWidth() {
		return thumbnailWidth;
	}
	
	public void setThumbnailHeight(int thumbnailHeight) {
		// Negative values clamp to zero, so setThumbnailHeight(-5) stores 0 and a stored size is
		// never below zero.
		this.thumbnailHeight = thumbnailHeight <= 0 ? 0 : thumbnailHeight;
	}

	public void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth <= 0 ? 0 : thumbnailWidth;
	}

	public boolean isCamera() {
		return false;
	}
}
