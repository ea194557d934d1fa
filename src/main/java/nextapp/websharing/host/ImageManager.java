/*
 * Queries and deletes images within one MediaIndex. List queries return QueryResult batches
 * bounded by startIndex and endIndex, and getImages narrows its results with an ImageQuery.
 */
package nextapp.websharing.host;

import java.io.File;

public interface ImageManager {
	public void delete(MediaIndex index, int id);
	public void delete(File[] files);
	public String getImageFileName(MediaIndex index, int id);
	public String getImageFolderName(MediaIndex index, int id);
	public QueryResult<ImageFolder> getImageFolders(MediaIndex index, int startIndex, int endIndex);
	public QueryResult<Image> getImages(MediaIndex index, int startIndex, int endIndex, ImageQuery query);
	public String getThumbnailFileName(MediaIndex index, int id);
}
