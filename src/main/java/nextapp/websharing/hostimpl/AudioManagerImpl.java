/*
 * Reads audio data from Android's MediaStore for a given media index. Tracks, albums, artists and
 * playlists are queried through the ContentResolver with fixed column lists, and each row is read
 * by column position into host objects. The list methods page through the cursor between
 * startIndex and endIndex and wrap the rows in a QueryResult. Album-art file paths are only
 * learned while albums are built, so getAlbumArt finds art only for album ids already returned by
 * getAlbum or getAlbums. Every method that opens a cursor closes it in a finally block.
 */
package nextapp.websharing.hostimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.websharing.MediaUri;
import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioArtist;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioPlaylist;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.util.StringUtil;

/**
 * Silences the lint hint to replace the Integer-keyed HashMap with a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class AudioManagerImpl implements AudioManager {

    /**
     * Column order is relied on by getTracks: 0 id, 1 title, 2 artist, 3 album, 4 duration in
     * milliseconds, 5 MIME type.
     */
    private static final String[] PROJECTION_TRACK_LIST = new String[] {
        MediaStore.Audio.Media._ID, 
        MediaStore.Audio.Media.TITLE, 
        MediaStore.Audio.Media.ARTIST, 
        MediaStore.Audio.Media.ALBUM, 
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE
    };
    
    /**
     * Keeps the same positions as PROJECTION_TRACK_LIST so one row-reading loop in getTracks
     * serves both queries. Column 0 here is the member's audio id, not the membership row id.
     */
    private static final String[] PROJECTION_TRACK_LIST_FROM_PLAYLIST = new String[] {
        MediaStore.Audio.Playlists.Members.AUDIO_ID, 
        MediaStore.Audio.Media.TITLE, 
        MediaStore.Audio.Media.ARTIST, 
        MediaStore.Audio.Media.ALBUM, 
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE
    };
    
    /**
     * Column 4 holds the album-art file path, or null when the album has no art.
     */
    private static final String[] PROJECTION_ALBUM_LIST = new String[]{
        MediaStore.Audio.Albums._ID, 
        MediaStore.Audio.Albums.ALBUM, 
        MediaStore.Audio.Albums.ARTIST, 
        MediaStore.Audio.Albums.NUMBER_OF_SONGS, 
        MediaStore.Audio.Albums.ALBUM_ART
    };
    
    /**
     * Read positionally in getArtists as id, name, track count.
     */
    private static final String[] PROJECTION_ARTIST_LIST = new String[]{
        MediaStore.Audio.Artists._ID,
        MediaStore.Audio.Artists.ARTIST, 
        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };
    
    /**
     * Read positionally in getPlaylists as id, name.
     */
    private static final String[] PROJECTION_PLAYLIST_LIST = new String[]{
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.Playlists.NAME
    };
    
    /**
     * The single DATA column gives the file path of the media row.
     */
    private static final String[] PROJECTION_STREAM = new String[] {
        MediaStore.Audio.Media.DATA
    };
    
    /**
     * Source of the ContentResolver used by every query.
     */
    private Context context;
    /**
     * Keyed by album id alone, so ids from different media indices share entries. Reads and
     * writes synchronize on the map itself.
     */
    private Map<Integer,String> albumIdToArt = new HashMap<Integer,String>();
    
    public AudioManagerImpl(Context context) {
        this.context = context;
    }
    
    /**
     * Looks up the row whose _ID matches: songId 42 becomes the selection "_id=?" with argument
     * "42". Returns that row's file path, or null when the provider returns no cursor or no row.
     */
    public String getTrackFileName(MediaIndex mediaIndex, int songId) {
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioMediaUri(mediaIndex),
                PROJECTION_STREAM, 
                MediaStore.Audio.Media._ID + "=?", 
                new String[]{Integer.toString(songId)}, 
                null);
        // The finally block closes the cursor on every return path, including the early return of
        // the path.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    
    /**
     * Uses the same id lookup as getTrackFileName, then opens the file itself. Returns null if the
     * row is missing, the file does not exist or it cannot be opened. The caller owns and must
     * close the returned stream.
     */
    public InputStream getTrackStream(MediaIndex mediaIndex, int trackId) {
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioMediaUri(mediaIndex),
                PROJECTION_STREAM, 
                MediaStore.Audio.Media._ID + "=?", 
                new String[]{Integer.toString(trackId)}, 
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    File f = new File(path);
                    if (f.exists()) {
                        // A failure to open is turned into a null result rather than an exception.
                        try {
                            return new FileInputStream(f);
                        } catch (FileNotFoundException fnfe) {
                        }
                    }
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }        
    }

    
    /**
     * Fetches one album by id. When the album has art, it records the art path in albumIdToArt so
     * a later getAlbumArt call can find it.
     */
    public AudioAlbum getAlbum(MediaIndex mediaIndex, int albumId) {
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioAlbumsUri(mediaIndex), 
                PROJECTION_ALBUM_LIST, 
                MediaStore.Audio.Albums._ID + "=?", 
                new String[]{Integer.toString(albumId)}, 
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // A null art column means no art, so nothing is cached for this album.
                    boolean albumArt = !cursor.isNull(4);
                    
                    AudioAlbum album = new AudioAlbum(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getInt(3),
                            albumArt);
                    if (albumArt) {
                        // Synchronized on the map because getAlbumArt and the list methods read
                        // and write it from other calls.
                        synchronized (albumIdToArt) {
                            albumIdToArt.put(album.getId(), cursor.getString(4));
                        }
                    }
                    return album;
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Answers only from the cached path for this album id. Returns null when no art path has been
     * cached yet or the file cannot be opened.
     */
    public InputStream getAlbumArt(MediaIndex mediaIndex, int albumId) {
        FileInputStream fin = null;
        
        String artPath;
        synchronized (albumIdToArt) {
            artPath = albumIdToArt.get(albumId);
        }
        if (artPath != null) {
            try {
                fin = new FileInputStream(new File(artPath));
            } catch (FileNotFoundException e) {
            }
        }
        
        return fin;
    }
    
    /**
     * Silences the lint warning about cursors not being closed; the finally block below closes the
     * cursor.
     */
    @SuppressLint("Recycle")
    public QueryResult<AudioAlbum> getAlbums(MediaIndex mediaIndex, int startIndex, int endIndex) {
        // Sorted by artist, then album key, so page positions stay stable between calls.
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioAlbumsUri(mediaIndex), PROJECTION_ALBUM_LIST, null, null, 
                MediaStore.Audio.Albums.ARTIST + ", " + MediaStore.Audio.Albums.ALBUM_KEY);

        try {
            if (cursor != null) {
                int totalResults = cursor.getCount();
                List<AudioAlbum> results = new ArrayList<AudioAlbum>();
                // moveToPosition fails when startIndex is past the last row, leaving the result
                // empty while totalResults still reports the full count. Otherwise rows from
                // startIndex up to endIndex minus one are copied, stopping early at the last row.
                // Example: 25 albums, start 20, end 30 gives rows 20 to 24 (five albums) with a
                // total of 25.
                if (totalResults > 0 && cursor.moveToPosition(startIndex)) {
                    for (int resultCount = startIndex; resultCount < endIndex; ++resultCount) {
                        boolean albumArt = !cursor.isNull(4);
                        
                        AudioAlbum album = new AudioAlbum(
                                cursor.getInt(0), 
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getInt(3),
                                albumArt);
                        // Every listed album with art refreshes its cached path, which is what
                        // lets getAlbumArt work after a listing.
                        if (albumArt) {
                            synchronized (albumIdToArt) {
                                albumIdToArt.put(album.getId(), cursor.getString(4));
                            }
                        }
                        results.add(album);
                        boolean moved = cursor.moveToNext();
                        if (!moved) break;
                    }
                }
                // The result echoes the requested start and end, not the number of rows returned.
                return new QueryResult<AudioAlbum>(totalResults, results.toArray(new AudioAlbum[results.size()]), startIndex, endIndex);
            } else {
                // When the provider returns no cursor, the result is empty with zero counts and
                // indices.
                return new QueryResult<AudioAlbum>(0, new AudioAlbum[]{}, 0, 0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        
    }
    
    /**
     * Pages artists the same way as getAlbums, sorted by artist key.
     */
    @SuppressLint("Recycle")
    public QueryResult<AudioArtist> getArtists(MediaIndex mediaIndex, int startIndex, int endIndex) {
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioArtistsUri(mediaIndex), PROJECTION_ARTIST_LIST, null, null,
                MediaStore.Audio.Artists.ARTIST_KEY);
        
        try {
            if (cursor != null) {
                int totalResults = cursor.getCount();
                List<AudioArtist> results = new ArrayList<AudioArtist>();
                if (totalResults > 0 && cursor.moveToPosition(startIndex)) {
                    for (int resultCount = startIndex; resultCount < endIndex; ++resultCount) {
                        AudioArtist artist = new AudioArtist(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getInt(2));
                        results.add(artist);
                        boolean moved = cursor.moveToNext();
                        if (!moved) break;
                    }
                }
                return new QueryResult<AudioArtist>(totalResults, results.toArray(new AudioArtist[results.size()]), startIndex, endIndex);
            } else {
                return new QueryResult<AudioArtist>(0, new AudioArtist[]{}, 0, 0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

    }
    
    /**
     * Pages playlists the same way as getAlbums, sorted by name.
     */
    @SuppressLint("Recycle")
    public QueryResult<AudioPlaylist> getPlaylists(MediaIndex mediaIndex, int startIndex, int endIndex) {
        Cursor cursor = context.getContentResolver().query(
                MediaUri.getAudioPlaylistsUri(mediaIndex), PROJECTION_PLAYLIST_LIST, null, null,
                MediaStore.Audio.Playlists.NAME);

        try {
            if (cursor != null) {
                int totalResults = cursor.getCount();
                List<AudioPlaylist> results = new ArrayList<AudioPlaylist>();
                if (totalResults > 0 && cursor.moveToPosition(startIndex)) {
                    for (int resultCount = startIndex; resultCount < endIndex; ++resultCount) {
                        AudioPlaylist playlist = new AudioPlaylist(
                                cursor.getInt(0),
                                cursor.getString(1));
                        results.add(playlist);
                        boolean moved = cursor.moveToNext();
                        if (!moved) break;
                    }
                }
                return new QueryResult<AudioPlaylist>(totalResults, results.toArray(new AudioPlaylist[results.size()]), startIndex, endIndex);
            } else {
                return new QueryResult<AudioPlaylist>(0, new AudioPlaylist[]{}, 0, 0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        
    }
    
    /**
     * Applies at most one query filter, chosen in priority order: album, then artist, then
     * playlist. An album or artist filter adds an id clause to the media-table selection. A
     * playlist filter queries that playlist's members instead, in play order.
     */
    @SuppressLint("InlinedApi") 
    @SuppressWarnings("deprecation")
    public QueryResult<AudioTrack> getTracks(MediaIndex mediaIndex, int startIndex, int endIndex, AudioQuery query) {
        Cursor cursor = null;
        
        try {
            List<String> selection = new ArrayList<String>();
            List<String> selectionParams = new ArrayList<String>();
            // Added before any filter, so every media-table query excludes entries not flagged as
            // music.
            selection.add(MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0");
            
            if (query != null) {
                if (query.getAlbum() != null) {
                    selection.add(MediaStore.Audio.Media.ALBUM_ID + "=?");
                    selectionParams.add(Integer.toString(query.getAlbum()));
                } else if (query.getArtist() != null) {
                    selection.add(MediaStore.Audio.Media.ARTIST_ID + "=?");
                    selectionParams.add(Integer.toString(query.getArtist()));
                } else if (query.getPlaylist() != null) {
                    // Setting the cursor here makes the block below skip the media-table query. As
                    // a result, the selection list, including the music-only clause, is not
                    // applied to playlist members.
                    Uri uri = MediaUri.getAudioPlaylistsMembersUri(mediaIndex, query.getPlaylist());
                    cursor = context.getContentResolver().query(uri, PROJECTION_TRACK_LIST_FROM_PLAYLIST, 
                            null, null,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                }
            }
            
            if (cursor == null) {
                String selectionString = null;
                String[] selectionParamsArray = null;
                // The list holds at least the music clause, so a filtered query joins to, for
                // example, "is_music!=0 AND album_id=?" with arguments ["7"].
                if (selection.size() > 0) {
                    selectionString = StringUtil.join(selection, " AND ");
                    if (selectionParams.size() > 0) {
                        selectionParamsArray = selectionParams.toArray(new String[selectionParams.size()]);
                    }
                }
                Uri uri = MediaUri.getAudioMediaUri(mediaIndex);
                // Ordered by artist, album, track number, then title.
                cursor = context.getContentResolver().query(uri, PROJECTION_TRACK_LIST, 
                        selectionString, 
                        selectionParamsArray,
                        MediaStore.Audio.Media.ARTIST_KEY + ", " 
                                + MediaStore.Audio.Media.ALBUM_KEY + ", " 
                                + MediaStore.Audio.Media.TRACK + ", " 
                                + MediaStore.Audio.Media.TITLE_KEY);
            }
            
            if (cursor != null) {
                int totalResults = cursor.getCount();
                List<AudioTrack> results = new ArrayList<AudioTrack>();
                // Uses the same paging rules as getAlbums: no rows when startIndex is past the
                // end, and an early stop at the last row.
                if (totalResults > 0 && cursor.moveToPosition(startIndex)) {
                    for (int resultCount = startIndex; resultCount < endIndex; ++resultCount) {
                        AudioTrack track = new AudioTrack(
                                cursor.getInt(0), 
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getInt(4) / 1000,
                                cursor.getString(5));
                        results.add(track);
                        boolean moved = cursor.moveToNext();
                        if (!moved) break;
                    }
                }
                return new QueryResult<AudioTrack>(totalResults, results.toArray(new AudioTrack[results.size()]), startIndex, endIndex);
            } else {
                return new QueryResult<AudioTrack>(0, new AudioTrack[]{}, 0, 0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
