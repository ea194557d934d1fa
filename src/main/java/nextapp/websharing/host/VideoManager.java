/*
 * Declares the video operations a host offers, each addressing a video by an int id within a
 * MediaIndex: deletion, thumbnail streams, metadata and file-name lookup, and paged queries
 * returning a QueryResult.
 */
package nextapp.websharing.host;

import java.io.IOException;
import java.io.InputStream;

public interface VideoManager {
    
    public void delete(MediaIndex mediaIndex, int videoId);
    
    public InputStream getThumbnailStream(MediaIndex mediaIndex, int videoId) throws IOException;
    
    public Video getVideo(MediaIndex mediaIndex, int videoId);

    public String getVideoFileName(MediaIndex mediaIndex, int videoId);
    
    public QueryResult<Video> getVideos(MediaIndex mediaIndex, int startIndex, int endIndex, VideoQuery query);
    
    public boolean hasThumbnailSupport(); 
}
