/*
 * Lists, resolves and deletes MediaStore videos for a given media index. getVideos replaces
 * videoCache with the rows of the requested page, and getVideo reads that cache before falling
 * back to a single-row query by id. Thumbnail streams are delegated to VideoThumbnailProvider
 * under a ContentId built from the index and the id.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.websharing.MediaUri;
import nextapp.websharing.StorageManager;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.host.VideoQuery;

public class VideoManagerImpl implements VideoManager {

    /**
     * Read by index: 0 id, 1 bucket, 2 mime, 3 title, 4 file path.
     */
    private static final String[] VIDEO_DATA_PROJECTION = new String[] {MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA};

    private Context context;

    /**
     * Holds only the page from the latest getVideos call; reads and writes are guarded by
     * synchronizing on the map itself.
     */
    private Map<ContentId, VideoImpl> videoCache;

    public VideoManagerImpl(Context context) {
        this.context = context;

        videoCache = new HashMap<ContentId, VideoImpl>();
    }

    private VideoImpl createVideoFromCursorRow(Cursor cursor) {
        VideoImpl video = new VideoImpl(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
        video.setVideoLocation(cursor.getString(4));
        return video;
    }

    @Override
    public void delete(MediaIndex mediaIndex, int videoId) {
        // Resolves the path through getVideo, then removes the file only if it exists and is
        // writable.
        String videoLocation = getVideoFileName(mediaIndex, videoId);
        if (videoLocation != null) {
            File videoFile = new File(videoLocation);
            if (videoFile.exists() && videoFile.canWrite()) {
                videoFile.delete();
            }
        }
        // A failure to remove the media record is logged and swallowed, so delete never throws for
        // it.
        try {
            // deregister from media database
            Uri baseUri = MediaUri.getVideoMediaUri(mediaIndex);
            Uri contentDelUri = Uri.withAppendedPath(baseUri, String.valueOf(videoId));
            int recordsDeleted = context.getContentResolver().delete(contentDelUri, null, null);
            Log.d("WebSharing", "Deleted " + recordsDeleted + " video(s) from media database.");
        } catch (UnsupportedOperationException e) {
            Log.d("WebSharing", "Media database video delete failed: " + e);
        } catch (RuntimeException e) {
            Log.d("WebSharing", "Media database video delete failed: " + e);
        }
    }

    /**
     * Queries one row by _ID; null when there is none. The result is not put into videoCache.
     */
    private VideoImpl fetchSingleVideo(MediaIndex mediaIndex, int videoId) {
        Cursor videoCursor = null;
        try {
            videoCursor = context.getContentResolver().query(MediaUri.getVideoMediaUri(mediaIndex),
                    VIDEO_DATA_PROJECTION,
                    MediaStore.Video.VideoColumns._ID + "=?", new String[] {Integer.toString(videoId)}, null);

            if (videoCursor == null || !videoCursor.moveToFirst()) {
                return null;
            }

            return createVideoFromCursorRow(videoCursor);
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }

    @Override
    public InputStream getThumbnailStream(MediaIndex mediaIndex, int videoId) throws IOException {
        return VideoThumbnailProvider.getThumbnail(context, new ContentId(mediaIndex, videoId));
    }

    @Override
    public String getVideoFileName(MediaIndex mediaIndex, int videoId) {
        VideoImpl video = (VideoImpl) getVideo(mediaIndex, videoId);
        return video == null ? null : video.getVideoLocation();
    }

    @Override
    public QueryResult<Video> getVideos(MediaIndex mediaIndex, int startIndex, int endIndex, VideoQuery query) {
        // The cache is cleared before the readability check, so an unreadable storage also leaves
        // it empty.
        synchronized (videoCache) {
            videoCache.clear();
            List<Video> videos = new ArrayList<Video>();

            if (!StorageManager.isReadable(mediaIndex.storageBase)) {
                return new QueryResult<Video>(0, new Video[0], 0, 0);
            }

            Cursor cursor = null;
            try {
                String filter = null;
                String[] filterArgs = null;
                // Only modes 2 and 0 are accepted here; any other mode, 1 included, throws
                // IllegalArgumentException.
                switch (query.getMode()) {
                    case 2: // all videos
                        filter = null;
                        filterArgs = null;
                        break;
                    case 0: // camera videos
                        filter = MediaStore.Video.VideoColumns.DATA + " LIKE ?";
                        File pathFile = new File(mediaIndex.storageBase.path, "DCIM");
                        filterArgs = new String[] {pathFile.getAbsolutePath() + '/' + "%"};
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid query.");
                }

                cursor = context.getContentResolver().query(MediaUri.getVideoMediaUri(mediaIndex), VIDEO_DATA_PROJECTION,
                        filter, filterArgs, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                if (cursor == null) {
                    return new QueryResult<Video>(0, new Video[0], 0, 0);
                }
                // The total is taken before positioning, but a start past the end still returns an
                // empty page with total 0.
                int results = cursor.getCount();

                if (!cursor.moveToPosition(startIndex)) {
                    return new QueryResult<Video>(0, new Video[0], 0, 0);
                }

                // endIndex is exclusive; the loop stops early at the cursor's end, and each row is
                // cached under its ContentId.
                for (int i = startIndex; i < endIndex; ++i) {
                    VideoImpl video = createVideoFromCursorRow(cursor);
                    videos.add(video);
                    videoCache.put(new ContentId(mediaIndex, video.getId()), video);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }

                return new QueryResult<Video>(results, videos.toArray(new Video[videos.size()]), startIndex, endIndex);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public Video getVideo(MediaIndex mediaIndex, int videoId) {
        VideoImpl video = null;
        // Only the map lookup is locked; the fallback query runs outside the lock.
        synchronized (videoCache) {
            video = videoCache.get(new ContentId(mediaIndex, videoId));
        }

        if (video == null) {
            video = fetchSingleVideo(mediaIndex, videoId);
        }
        return video;
    }

    @Override
    public boolean hasThumbnailSupport() {
        return VideoThumbnailProvider.DEVICE_THUMBNAIL_SUPPORT;
    }
}
