/*
 * Stand-in for the phone's media library: Android's MediaStore content provider (authority "media")
 * and, in scan(), the media scanner that fills it. Robolectric has neither. Rows are kept in SQLite,
 * one table for each content URI the app uses; every volume name shares the same rows. The scan
 * makes each .m3u file a playlist, and a folder's AlbumArt.jpg the art of the album of its tracks.
 */
package nextapp.websharing.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nextapp.websharing.util.ContentTypes;

public class MediaLibraryProvider extends ContentProvider {

    private static final String MEMBERS = "audio_playlists_members";

    private static final String TEXT = " TEXT";
    private static final String INTEGER = " INTEGER";

    /**
     * Table name (from the URI path: "audio_media", "images_thumbnails", ...) followed by its
     * columns; every table also has an _id key.
     */
    private static final String[][] TABLES = {
        {"audio_media", Audio.Media.DATA + TEXT, Audio.Media.TITLE + TEXT, Audio.Media.TITLE_KEY + TEXT,
            Audio.Media.ARTIST + TEXT, Audio.Media.ARTIST_ID + INTEGER, Audio.Media.ARTIST_KEY + TEXT,
            Audio.Media.ALBUM + TEXT, Audio.Media.ALBUM_ID + INTEGER, Audio.Media.ALBUM_KEY + TEXT,
            Audio.Media.DURATION + INTEGER, Audio.Media.MIME_TYPE + TEXT, Audio.Media.TRACK + INTEGER,
            Audio.Media.IS_MUSIC + INTEGER + " DEFAULT 1", Audio.Media.DATE_ADDED + INTEGER},
        {"audio_albums", Audio.Albums.ALBUM + TEXT, Audio.Albums.ALBUM_KEY + TEXT, Audio.Albums.ARTIST + TEXT,
            Audio.Albums.NUMBER_OF_SONGS + INTEGER, Audio.Albums.ALBUM_ART + TEXT},
        {"audio_artists", Audio.Artists.ARTIST + TEXT, Audio.Artists.ARTIST_KEY + TEXT,
            Audio.Artists.NUMBER_OF_TRACKS + INTEGER},
        {"audio_playlists", Audio.Playlists.NAME + TEXT},
        {MEMBERS, Audio.Playlists.Members.PLAYLIST_ID + INTEGER, Audio.Playlists.Members.AUDIO_ID + INTEGER,
            Audio.Playlists.Members.PLAY_ORDER + INTEGER},
        {"images_media", Images.Media.DATA + TEXT, Images.Media.TITLE + TEXT, Images.Media.MIME_TYPE + TEXT,
            Images.Media.BUCKET_ID + INTEGER, Images.Media.BUCKET_DISPLAY_NAME + TEXT, Images.Media.DATE_ADDED + INTEGER},
        {"images_thumbnails", Images.Thumbnails.IMAGE_ID + INTEGER, Images.Thumbnails.KIND + INTEGER,
            Images.Thumbnails.WIDTH + INTEGER, Images.Thumbnails.HEIGHT + INTEGER, Images.Thumbnails.DATA + TEXT},
        {"video_media", Video.Media.DATA + TEXT, Video.Media.TITLE + TEXT, Video.Media.MIME_TYPE + TEXT,
            Video.Media.BUCKET_ID + INTEGER, Video.Media.BUCKET_DISPLAY_NAME + TEXT, Video.Media.DATE_ADDED + INTEGER}
    };

    /**
     * A playlist's members are read with the columns of their tracks, as MediaStore gives them.
     */
    private static final String MEMBERS_VIEW = "CREATE VIEW " + MEMBERS + "_view AS SELECT m.*, a."
            + Audio.Media.TITLE + ", a." + Audio.Media.ARTIST + ", a." + Audio.Media.ALBUM + ", a."
            + Audio.Media.DURATION + ", a." + Audio.Media.MIME_TYPE + ", a." + Audio.Media.DATA + " FROM " + MEMBERS
            + " m JOIN audio_media a ON a._id = m." + Audio.Playlists.Members.AUDIO_ID;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media-library.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String[] table : TABLES) {
                    String[] columns = Arrays.copyOfRange(table, 1, table.length);
                    db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + String.join(", ", columns) + ")");
                }
                db.execSQL(MEMBERS_VIEW);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The phone's scanner adds the files named by the app's scan requests.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(context, new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    private static List<String> columns(String table) {
        for (String[] t : TABLES) {
            if (t[0].equals(table)) {
                return Arrays.asList(t);
            }
        }
        return null;
    }

    /**
     * The table a URI names, "<volume>/<kind>/<table>[/id]" or
     * "<volume>/audio/playlists/<playlist id>/members[/id]", and the conditions its ids set.
     */
    private static class Target {
        private String table;
        private List<String> clauses = new ArrayList<String>();
        private List<String> args = new ArrayList<String>();

        private Target(Uri uri) {
            List<String> segments = uri.getPathSegments();
            int idIndex = 3;
            if (segments.size() >= 5 && "playlists".equals(segments.get(2)) && "members".equals(segments.get(4))) {
                table = MEMBERS;
                clauses.add(Audio.Playlists.Members.PLAYLIST_ID + "=?");
                args.add(segments.get(3));
                idIndex = 5;
            } else if (segments.size() >= 3) {
                table = segments.get(1) + "_" + segments.get(2);
            }
            if (table == null || columns(table) == null || segments.size() > idIndex + 1) {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            if (segments.size() == idIndex + 1) {
                clauses.add("_id=?");
                args.add(segments.get(idIndex));
            }
        }

        /**
         * Adds the caller's selection to the URI's conditions; call before args().
         */
        private String where(String selection, String[] selectionArgs) {
            if (selection != null) {
                clauses.add("(" + selection + ")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            return clauses.isEmpty() ? null : String.join(" AND ", clauses);
        }

        private String[] args() {
            return args.toArray(new String[args.size()]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri);
        String table = MEMBERS.equals(t.table) ? MEMBERS + "_view" : t.table;
        return helper.getReadableDatabase().query("true".equals(uri.getQueryParameter("distinct")), table,
                projection, t.where(selection, selectionArgs), t.args(), null, null, sortOrder, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri);
        values = new ContentValues(values);
        if (MEMBERS.equals(t.table)) {
            values.put(Audio.Playlists.Members.PLAYLIST_ID, t.args.get(0));
        }
        // Sort keys are made from the names when the caller gives none.
        for (String name : new String[] {Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM}) {
            String key = name + "_key";
            if (values.getAsString(name) != null && !values.containsKey(key) && columns(t.table).contains(key + TEXT)) {
                // Sort keys here are just the lowercased name, unlike MediaStore, whose keys drop
                // leading articles and punctuation and are built for collation, so two names may
                // sort differently here than on a phone.
                values.put(key, values.getAsString(name).toLowerCase(Locale.US));
            }
        }
        // Deleting a media row through delete() only removes the row in this stub; MediaStore also
        // deletes the file on disk for its media tables.
        long id = helper.getWritableDatabase().insert(t.table, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        return helper.getWritableDatabase().delete(t.table, t.where(selection, selectionArgs), t.args());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        return helper.getWritableDatabase().update(t.table, values, t.where(selection, selectionArgs), t.args());
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas MediaStore's provider reports a MIME type
        // for the media and playlist URIs it knows.
        return null;
    }

    /**
     * Adds the audio, image and video files under root (or root itself, if it is a file) to the
     * library, as the media scanner does, skipping hidden folders and files already present. File
     * names give the titles; a track's folder gives its album, and its artist is unknown. A folder's
     * AlbumArt.jpg is its album's art, and an .m3u file a playlist (see playlist()).
     */
    public static void scan(Context context, File root) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            for (int i = 0; files != null && i < files.length; ++i) {
                if (!files[i].getName().startsWith(".")) {
                    scan(context, files[i]);
                }
            }
            return;
        }
        if (root.getName().toLowerCase(Locale.US).endsWith(".m3u")) {
            playlist(context, root);
            return;
        }
        String type = ContentTypes.getContentType(root.getName());
        Uri uri = type.startsWith("audio/") ? Audio.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("image/") ? Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("video/") ? Video.Media.EXTERNAL_CONTENT_URI : null;
        ContentResolver resolver = context.getContentResolver();
        if (uri == null || !root.isFile() || rowId(resolver, uri, MediaStore.MediaColumns.DATA, root.getAbsolutePath(), false) != -1) {
            return;
        }
        String name = root.getName();
        File folder = root.getAbsoluteFile().getParentFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, root.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        // DATE_ADDED is taken from the file's last-modified time here, while MediaStore records
        // the time the file entered the library; DURATION and TRACK are never filled, where the
        // phone's scanner reads them from the file's metadata.
        values.put(MediaStore.MediaColumns.DATE_ADDED, root.lastModified() / 1000);
        if (uri == Audio.Media.EXTERNAL_CONTENT_URI) {
            values.put(Audio.Media.ALBUM, folder.getName());
            // A new album or artist row holds only its name, so NUMBER_OF_SONGS, NUMBER_OF_TRACKS
            // and an album's ARTIST stay null, unlike MediaStore, which counts each album's and
            // artist's tracks itself.
            values.put(Audio.Media.ALBUM_ID, rowId(resolver, Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, folder.getName(), true));
            values.put(Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
            values.put(Audio.Media.ARTIST_ID, rowId(resolver, Audio.Artists.EXTERNAL_CONTENT_URI, Audio.Artists.ARTIST, MediaStore.UNKNOWN_STRING, true));
        } else {
            values.put(Images.Media.BUCKET_ID, folder.getAbsolutePath().toLowerCase(Locale.US).hashCode());
            values.put(Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        }
        resolver.insert(uri, values);
        File art = new File(folder, "AlbumArt.jpg");
        if (art.isFile()) {
            ContentValues albumArt = new ContentValues();
            albumArt.put(Audio.Albums.ALBUM_ART, art.getAbsolutePath());
            resolver.update(Audio.Albums.EXTERNAL_CONTENT_URI, albumArt, Audio.Albums.ALBUM + "=?", new String[] {folder.getName()});
        }
    }

    /**
     * Adds the playlist file as a playlist named after it, unless one of that name is present. Each
     * line that is not empty or a "#" comment names a track, relative to the playlist's folder or
     * absolute; the audio files among them are scanned and become its members, in file order.
     */
    private static void playlist(Context context, File file) {
        String name = file.getName().substring(0, file.getName().length() - ".m3u".length());
        ContentResolver resolver = context.getContentResolver();
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return;
        }
        if (rowId(resolver, Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME, name, false) != -1) {
            return;
        }
        long playlistId = rowId(resolver, Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME, name, true);
        int playOrder = 0;
        for (String line : lines) {
            line = line.trim();
            File track = new File(line).isAbsolute() ? new File(line) : new File(file.getAbsoluteFile().getParentFile(), line);
            track = track.toPath().normalize().toFile();
            if (line.length() == 0 || line.startsWith("#") || !track.isFile()
                    || !ContentTypes.getContentType(track.getName()).startsWith("audio/")) {
                continue;
            }
            scan(context, track);
            ContentValues values = new ContentValues();
            values.put(Audio.Playlists.Members.AUDIO_ID, rowId(resolver, Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA, track.getAbsolutePath(), false));
            values.put(Audio.Playlists.Members.PLAY_ORDER, ++playOrder);
            resolver.insert(Audio.Playlists.Members.getContentUri("external", playlistId), values);
        }
    }

    /**
     * The id of the first row whose column holds value; -1 when there is none, unless create is
     * set, which adds the row.
     */
    private static long rowId(ContentResolver resolver, Uri uri, String column, String value, boolean create) {
        Cursor cursor = resolver.query(uri, new String[] {"_id"}, column + "=?", new String[] {value}, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return ContentUris.parseId(resolver.insert(uri, values));
    }
}
