/*
 * Extends Video with a file path that starts null and is set after construction through
 * setVideoLocation.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.Video;

/**
 * A video with the file path of the video.
 */
public class VideoImpl extends Video {

    private String videoLocation;

    public VideoImpl(int id, int bucketId, String contentType, String title) {
        super(id, bucketId, contentType, title);
    }

    public String getVideoLocation() {
        return videoLocation;
    }

    public void setVideoLocation(String videoLocation) {
        this.videoLocation = videoLocation;
    }
}
