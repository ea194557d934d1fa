/*
 * Each method returns the MediaStore content URI for one media table. The volume comes from
 * mediaIndex.volumeName: when it is null, the external volume's URI is used; otherwise the URI for
 * that named volume. volumeName is read directly, so mediaIndex itself must be non-null.
 */
package nextapp.websharing;

import android.net.Uri;
import android.provider.MediaStore;

import nextapp.websharing.host.MediaIndex;

/**
 * Consolidates internal URIs pointing at Android Media (audio/video/image/etc) databases,
 * using the media index's volume name where one is set.
 *
 */
public class MediaUri {
    
    public static Uri getAudioAlbumsUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI : MediaStore.Audio.Albums.getContentUri(mediaIndex.volumeName);
    }
    
    public static Uri getAudioArtistsUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI : MediaStore.Audio.Artists.getContentUri(mediaIndex.volumeName);        
    }
    
    public static Uri getAudioMediaUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUri(mediaIndex.volumeName);
    }
    
    public static Uri getAudioPlaylistsUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI: MediaStore.Audio.Playlists.getContentUri(mediaIndex.volumeName);        
    }
    
    public static Uri getAudioPlaylistsMembersUri(MediaIndex mediaIndex, int playlistId) {
        // Playlist members have no EXTERNAL_CONTENT_URI constant, so the null case passes
        // "external" explicitly along with the playlist id.
        return mediaIndex.volumeName == null ? MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId) : MediaStore.Audio.Playlists.Members.getContentUri(mediaIndex.volumeName, playlistId);
    }
    
    public static Uri getImagesMediaUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.getContentUri(mediaIndex.volumeName);
    }
    
    public static Uri getImagesBucketsUri(MediaIndex mediaIndex) {
        // Built from getImagesMediaUri, so it follows the same volume choice, with the query
        // parameter distinct=true appended.
        return getImagesMediaUri(mediaIndex).buildUpon().appendQueryParameter("distinct", "true").build();
    }
    
    public static Uri getVideoMediaUri(MediaIndex mediaIndex) {
        return mediaIndex.volumeName == null ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.getContentUri(mediaIndex.volumeName);
    }

}
