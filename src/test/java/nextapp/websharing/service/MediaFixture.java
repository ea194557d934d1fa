/*
 * Gives the media tests a running server with the owner logged in. setUp prepares a device, stores
 * an owner password and an enabled guest password, starts sharing and logs the owner client in;
 * tearDown stops it all. Helpers insert media library rows through the content resolver, write
 * matching files under storage, send requests through a SyncClient and pull element texts or zip
 * entry names out of replies. Every file gets known content, which is what range and download
 * checks compare against.
 */
package nextapp.websharing.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nextapp.websharing.DeviceHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Set-up and helpers of the media tests: the server started the app's way with an owner and a
 * guest password, media library rows inserted by the tests, and parsing of the replies.
 */
public abstract class MediaFixture {

    /**
     * The first four bytes of any PNG file, compared with the head of generated placeholder
     * images.
     */
    static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Set by setUp from DeviceHelper; every path written by file() lies under it.
     */
    File storage;
    /**
     * Base URL of the started server; a test that restarts sharing replaces it.
     */
    String baseUrl;
    /**
     * Client logged in with the owner password before each test runs.
     */
    SyncClient owner;

    @Before
    public void setUp() throws Exception {
        storage = DeviceHelper.setUp();
        // The passwords are stored before startSharing so the server starts with both accounts.
        DeviceHelper.prefs().edit().putString("ownerPassword", "owner").putBoolean("guestEnabled", true)
                .putString("guestPassword", "guest").commit();
        baseUrl = DeviceHelper.startSharing();
        owner = new SyncClient(baseUrl);
        owner.login("owner");
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    /** Inserts a media library row (column, value, ...) and returns its id. */
    static long insert(Uri uri, Object... columnValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    static boolean hasRow(Uri uri, long id) {
        // Queries the row's own URI, so a count of one means the row exists and zero means it was
        // deleted.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(uri, id), null, null, null, null);
        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    File file(String path, String content) throws Exception {
        File file = new File(storage, path);
        // Parent folders are made as needed, and the content is written as UTF-8 bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Adds a track row for a new file; returns its id. */
    long track(String path, String title, long album, long artist, int trackNumber, int music) throws Exception {
        return insert(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.DATA, file(path, title + "-data").getPath(),
                Audio.Media.TITLE, title, Audio.Media.ALBUM, "Album" + album, Audio.Media.ALBUM_ID, album,
                Audio.Media.ARTIST, "Artist" + artist, Audio.Media.ARTIST_ID, artist, Audio.Media.TRACK, trackNumber,
                Audio.Media.DURATION, 61000, Audio.Media.MIME_TYPE, "audio/mpeg", Audio.Media.IS_MUSIC, music);
    }

    /** Adds an image or video row for a new file; returns its id. */
    long media(Uri uri, String path, int bucket) throws Exception {
        // Only a .mp4 ending gives video/mp4; any other path is typed image/jpeg.
        String type = path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        // The file's content is its own relative path, so downloading DCIM/i.jpg returns the text
        // "DCIM/i.jpg".
        File file = file(path, path);
        // The bucket display name is the parent folder's name, so DCIM/Camera/c1.jpg falls in
        // bucket "Camera".
        return insert(uri, MediaStore.MediaColumns.DATA, file.getPath(), MediaStore.MediaColumns.MIME_TYPE, type,
                MediaStore.MediaColumns.TITLE, file.getName(), Images.Media.BUCKET_ID, bucket,
                Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName(), Images.Media.DATE_ADDED, 1000);
    }

    /** The start tag and content of each element named tag, in order. */
    static List<String> elements(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        // The tag must be followed by a space or '>', so "album" does not match "album-list". The
        // lazy match ends at the first closing tag, and DOTALL lets it span lines. A nested
        // element of the same name would cut the match short.
        Matcher m = Pattern.compile("<" + tag + "[ >].*?</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }

    static List<String> values(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        // Only elements whose content has no '<' are captured: "<name>Blue</name>" gives "Blue",
        // while elements with children and self-closing tags give nothing.
        Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>([^<]*)</" + tag + ">").matcher(xml);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    byte[] get(SyncClient client, String pathAndQuery, String header) throws Exception {
        // The status and the last connection stay on the client for the caller to read after the
        // body.
        client.request("GET", client.url(pathAndQuery), null, header);
        return client.body;
    }

    static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        // Entry names come in archive order; the entry contents are never read.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            names.add(entry.getName());
        }
        return names;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Posts one multipart file to /service/upload under the client's session. */
    static void upload(SyncClient client, String uploadId, String fileName, String content) throws Exception {
        // Sends one part named f under boundary XyZ, with the file name as given. The id in the
        // query is what a later upload-store directive names.
        client.request("POST", client.url("/service/upload?id=" + uploadId), "--XyZ\r\nContent-Disposition: form-data; "
                + "name=\"f\"; filename=\"" + fileName + "\"\r\n\r\n" + content + "\r\n--XyZ--\r\n",
                "Content-Type: multipart/form-data; boundary=XyZ");
        assertEquals(200, client.status());
    }
}
