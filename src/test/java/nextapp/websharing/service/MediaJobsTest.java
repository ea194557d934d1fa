/*
 * Drives the media services end to end through the fixture's owner client. Each test inserts
 * library rows and files, posts audio, image or video directives and reads the listed elements. It
 * then fetches the matching servlets for streams, thumbnails, art and zipped downloads. The
 * fixture's known file contents let byte ranges and download bodies be compared with literal
 * strings. The last test restarts sharing with guest media access off and compares guest statuses
 * in both states.
 */
package nextapp.websharing.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nextapp.websharing.DeviceHelper;
import nextapp.websharing.StorageManager;
import nextapp.websharing.hostimpl.HostImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The music, photo and video directives and servlets against the running server, with the media
 * library rows the tests insert themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends MediaFixture {

    @Test
    public void audioListsAlbumsArtistsPlaylistsAndFilteredTracks() throws Exception {
        // Only Blue has an art file, so only one album reports art.
        long blue = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "Blue", Audio.Albums.ARTIST, "Ann",
                Audio.Albums.ALBUM_ART, file("art.jpg", "art").getPath());
        long red = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "Red", Audio.Albums.ARTIST, "Bob");
        long ann = insert(Audio.Artists.EXTERNAL_CONTENT_URI, Audio.Artists.ARTIST, "Ann");
        long bob = insert(Audio.Artists.EXTERNAL_CONTENT_URI, Audio.Artists.ARTIST, "Bob");
        // Second is inserted before First, so a reply that puts First first is ordered by track
        // number, not by insertion.
        long second = track("Music/b2.mp3", "Second", blue, ann, 2, 1);
        long first = track("Music/b1.mp3", "First", blue, ann, 1, 1);
        // Ring has IS_MUSIC 0 and must be left out of the album's track list.
        track("Music/ring.mp3", "Ring", blue, ann, 0, 0);
        long other = track("Music/r1.mp3", "Other", red, bob, 1, 1);
        long mix = insert(Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME, "Mix");
        Uri members = Audio.Playlists.Members.getContentUri("external", mix);
        // Play order puts Other (1) before Second (2), although Second was added first.
        insert(members, Audio.Playlists.Members.AUDIO_ID, second, Audio.Playlists.Members.PLAY_ORDER, 2);
        insert(members, Audio.Playlists.Members.AUDIO_ID, other, Audio.Playlists.Members.PLAY_ORDER, 1);

        // One directive carries six lists. The reply holds one list element per request, in the
        // same order, which the indexes below rely on.
        String reply = owner.post("<audio id=\"m\">"
                + "<list type=\"albums\" start-index=\"0\" end-index=\"10\"/>"
                + "<list type=\"artists\" start-index=\"0\" end-index=\"10\"/>"
                + "<list type=\"playlists\" start-index=\"0\" end-index=\"10\"/>"
                + "<list type=\"tracks\" start-index=\"0\" end-index=\"1\"><album>" + blue + "</album></list>"
                + "<list type=\"tracks\" start-index=\"0\" end-index=\"10\"><artist>" + bob + "</artist></list>"
                + "<list type=\"tracks\" start-index=\"0\" end-index=\"10\"><playlist>" + mix + "</playlist></list>"
                + "</audio>");
        assertEquals(reply, 200, owner.status());
        String albums = elements(reply, "album-list").get(0);
        assertTrue(albums, albums.contains("count=\"2\""));
        assertEquals(Arrays.asList("Blue", "Red"), values(albums, "name"));
        // Art is reported as the value "1", and only for the album that has art.
        assertEquals(Arrays.asList("1"), values(albums, "art"));
        assertEquals(Arrays.asList("Ann", "Bob"), values(elements(reply, "artist-list").get(0), "name"));
        assertEquals(Arrays.asList("Mix"), values(elements(reply, "playlist-list").get(0), "name"));
        List<String> tracks = elements(reply, "track-list");
        // The album has two music tracks (the ringtone is not music); the range asks for one.
        assertTrue(tracks.get(0), tracks.get(0).contains("count=\"2\"") && tracks.get(0).contains("end-index=\"1\""));
        assertEquals(Arrays.asList(String.valueOf(first)), values(tracks.get(0), "id"));
        // The stored 61000 ms duration is reported in seconds, 61.
        assertEquals(Arrays.asList("61"), values(tracks.get(0), "duration"));
        // The type is reported as the subtype of audio/mpeg.
        assertEquals(Arrays.asList("mpeg"), values(tracks.get(0), "type"));
        // Bob's only track is Other; the third list follows the playlist's play order.
        assertEquals(Arrays.asList("Other"), values(tracks.get(1), "name"));
        assertEquals(Arrays.asList("Other", "Second"), values(tracks.get(2), "name"));
    }

    @Test
    public void audioStreamDownloadZipAndArt() throws Exception {
        long blue = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "Blue",
                Audio.Albums.ALBUM_ART, file("art.jpg", "jpeg-art").getPath());
        long one = track("Music/Blue/one.mp3", "One", blue, 1, 1, 1);
        long two = track("Music/Blue/two.mp3", "Two", blue, 1, 2, 1);

        // The file holds "One-data", whose bytes 2 to 4 inclusive are 'e', '-' and 'd'. The
        // Content-Range total is the file's 8 bytes.
        assertEquals("e-d", text(get(owner, "/service/audio?id=" + one, "Range: bytes=2-4")));
        assertEquals(206, owner.status());
        assertEquals("bytes 2-4/8", owner.last.getHeaderField("Content-Range"));
        // A single track is sent as-is rather than zipped, and it is marked as an attachment.
        assertEquals("One-data", text(get(owner, "/service/audiodownload?tracks=" + one, null)));
        assertTrue(owner.last.getHeaderField("Content-Disposition").contains("attachment"));
        // Two tracks come back as a zip holding both file names.
        assertEquals(Arrays.asList("one.mp3", "two.mp3"),
                zipEntries(get(owner, "/service/audiodownload?tracks=" + one + "," + two, null)));
        // Asking by album zips the album's tracks and names the archive after the album.
        assertEquals(Arrays.asList("one.mp3", "two.mp3"),
                zipEntries(get(owner, "/service/audiodownload?albums=" + blue, null)));
        assertTrue(owner.last.getHeaderField("Content-Disposition").contains("\"Blue.zip\""));

        // Albums are listed first because audioart serves the album's art only after this session
        // has listed it, as MediaRulesTest shows.
        owner.post("<audio id=\"m\"><list type=\"albums\" start-index=\"0\" end-index=\"10\"/></audio>");
        assertEquals("jpeg-art", text(get(owner, "/service/audioart?id=" + blue, null)));
        assertEquals("image/jpeg", owner.last.getContentType());
    }

    @Test
    public void uploadedMusicIsStoredUnderMusicAndScanned() throws Exception {
        // The upload id P1 ties the posted file to the store directive that follows.
        upload(owner, "P1", "song.mp3", "mp3-bytes");
        String reply = owner.post("<audio id=\"u\"><upload-store><upload-id>P1</upload-id></upload-store></audio>");
        assertEquals(Arrays.asList("ok"), values(reply, "audio"));
        // The store makes exactly one folder under Music, named with the WSUpload_ prefix, and
        // keeps the uploaded name inside it.
        File[] folders = new File(storage, "Music").listFiles();
        assertEquals(1, folders.length);
        assertTrue(folders[0].getName().startsWith("WSUpload_"));
        File stored = new File(folders[0], "song.mp3");
        assertEquals("mp3-bytes", text(Files.readAllBytes(stored.toPath())));

        // The app asks the phone's media scanner to add the file to the library.
        DeviceHelper.idle();
        reply = owner.post("<audio id=\"m\"><list type=\"tracks\" start-index=\"0\" end-index=\"10\"/></audio>");
        // The title is the file name without its extension.
        assertEquals(Arrays.asList("song"), values(reply, "name"));
    }

    @Test
    public void storageScanAddsItsMusicToTheLibrary() throws Exception {
        file("Music/new.mp3", "mp3-bytes");
        // scanMedia is given the first user storage root, which holds the new Music file.
        new HostImpl(RuntimeEnvironment.getApplication(), null).scanMedia(
                StorageManager.get(RuntimeEnvironment.getApplication()).getUserFileStorage()[0]);
        DeviceHelper.idle();
        String reply = owner.post("<audio id=\"m\"><list type=\"tracks\" start-index=\"0\" end-index=\"10\"/></audio>");
        assertEquals(Arrays.asList("new"), values(reply, "name"));
    }

    @Test
    public void imageListsSendDownloadAndDelete() throws Exception {
        // Buckets 7 and 8 separate the camera folder from Pictures.
        long camera = media(Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/c1.jpg", 7);
        long p1 = media(Images.Media.EXTERNAL_CONTENT_URI, "Pictures/p1.jpg", 8);
        long p2 = media(Images.Media.EXTERNAL_CONTENT_URI, "Pictures/p2.jpg", 8);
        // A library thumbnail row for the camera image, 64 by 48, whose file content is "thumb".
        insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, Images.Thumbnails.IMAGE_ID, camera, Images.Thumbnails.KIND,
                Images.Thumbnails.MINI_KIND, Images.Thumbnails.WIDTH, 64, Images.Thumbnails.HEIGHT, 48,
                Images.Thumbnails.DATA, file("thumbs/c1.jpg", "thumb").getPath());

        // The plain list returns only the camera image, all="1" returns all three, folder="8"
        // returns the Pictures bucket, and folders lists the bucket names.
        String reply = owner.post("<image id=\"i\">"
                + "<list type=\"images\" start-index=\"0\" end-index=\"10\"/>"
                + "<list type=\"images\" start-index=\"0\" end-index=\"10\" all=\"1\"/>"
                + "<list type=\"images\" start-index=\"0\" end-index=\"10\" folder=\"8\"/>"
                + "<list type=\"folders\" start-index=\"0\" end-index=\"10\"/></image>");
        List<String> lists = elements(reply, "image-list");
        assertEquals(Arrays.asList(String.valueOf(camera)), values(lists.get(0), "id"));
        // The camera image reports the library thumbnail's width of 64 and its own image/jpeg
        // type.
        assertEquals(Arrays.asList("64", "image/jpeg"), Arrays.asList(values(lists.get(0), "thumb-width").get(0),
                values(lists.get(0), "type").get(0)));
        assertEquals(3, values(lists.get(1), "id").size());
        assertEquals(Arrays.asList(String.valueOf(p1), String.valueOf(p2)), values(lists.get(2), "id"));
        assertEquals(Arrays.asList("Camera", "Pictures"), values(elements(reply, "folder-list").get(0), "name"));

        // Bodies equal the relative paths because media() writes each path as the file's content.
        assertEquals("DCIM/Camera/c1.jpg", text(get(owner, "/service/image?id=" + camera, null)));
        // thumb=1 serves the thumbnail row's file instead of the image.
        assertEquals("thumb", text(get(owner, "/service/image?id=" + camera + "&thumb=1", null)));
        assertEquals("Pictures/p1.jpg", text(get(owner, "/service/imagedownload?images=" + p1, null)));
        // A folder download zips that bucket's files and names the archive after its display name.
        assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), zipEntries(get(owner, "/service/imagedownload?folders=8", null)));
        assertTrue(owner.last.getHeaderField("Content-Disposition").contains("Pictures.zip"));

        // Deleting removes both the file and its library row, while the other image stays.
        reply = owner.post("<image id=\"d\"><delete><item>" + p1 + "</item></delete></image>");
        assertEquals(Arrays.asList("ok"), values(reply, "image"));
        assertFalse(new File(storage, "Pictures/p1.jpg").exists());
        assertFalse(hasRow(Images.Media.EXTERNAL_CONTENT_URI, p1));
        assertTrue(hasRow(Images.Media.EXTERNAL_CONTENT_URI, p2));
    }

    @Test
    public void videoListStreamDownloadThumbAndDelete() throws Exception {
        // v1 lies under DCIM in bucket 1 and v2 under DCIM2 in bucket 2.
        long camera = media(Video.Media.EXTERNAL_CONTENT_URI, "DCIM/v1.mp4", 1);
        long movie = media(Video.Media.EXTERNAL_CONTENT_URI, "DCIM2/v2.mp4", 2);

        // The plain list returns only v1; all="1" returns both videos.
        String reply = owner.post("<video id=\"v\"><list type=\"videos\" start-index=\"0\" end-index=\"10\"/>"
                + "<list type=\"videos\" start-index=\"0\" end-index=\"10\" all=\"1\"/></video>");
        List<String> lists = elements(reply, "video-list");
        assertEquals(Arrays.asList(String.valueOf(camera)), values(lists.get(0), "id"));
        assertEquals(Arrays.asList("v1.mp4", "video/mp4"), Arrays.asList(values(lists.get(0), "title").get(0),
                values(lists.get(0), "type").get(0)));
        assertEquals(2, values(lists.get(1), "id").size());

        // The file holds "DCIM2/v2.mp4", 12 bytes. The suffix range -3 asks for the last three
        // bytes, 9 to 11, which read "mp4".
        assertEquals("mp4", text(get(owner, "/service/video?id=" + movie, "Range: bytes=-3")));
        assertEquals("bytes 9-11/12", owner.last.getHeaderField("Content-Range"));
        assertEquals("video/mp4", owner.last.getContentType());
        assertEquals("DCIM/v1.mp4", text(get(owner, "/service/videodownload?videos=" + camera, null)));
        // The video thumbnail is a generated PNG.
        byte[] thumb = get(owner, "/service/videothumb?id=" + camera, null);
        assertEquals("image/png", owner.last.getContentType());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(thumb, 4));

        // Delete removes the video's file and row just as it does for images.
        reply = owner.post("<video id=\"d\"><delete><item>" + camera + "</item></delete></video>");
        assertEquals(Arrays.asList("ok"), values(reply, "video"));
        assertFalse(new File(storage, "DCIM/v1.mp4").exists());
        assertFalse(hasRow(Video.Media.EXTERNAL_CONTENT_URI, camera));
    }

    /** Status of a sync directive and of a servlet for a guest. */
    int[] guestStatus(SyncClient guest, String directive, String servlet) throws Exception {
        guest.post(directive);
        int sync = guest.status();
        get(guest, servlet, null);
        return new int[] {sync, guest.status()};
    }

    @Test
    public void guestNeedsMusicPhotoAndVideoAccess() throws Exception {
        long album = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "A");
        long image = media(Images.Media.EXTERNAL_CONTENT_URI, "DCIM/i.jpg", 1);
        long video = media(Video.Media.EXTERNAL_CONTENT_URI, "DCIM/v.mp4", 1);
        String audioList = "<audio id=\"a\"><list type=\"albums\" start-index=\"0\" end-index=\"9\"/></audio>";
        String imageList = "<image id=\"i\"><list type=\"images\" start-index=\"0\" end-index=\"9\"/></image>";
        String videoList = "<video id=\"v\"><list type=\"videos\" start-index=\"0\" end-index=\"9\"/></video>";

        // The first pass uses the stored defaults, where the guest may reach all three media; the
        // second restarts sharing with that access off.
        for (boolean access : new boolean[] {true, false}) {
            if (!access) {
                DeviceHelper.tearDown();
                // A new port: the JVM would reuse its kept-alive connections to the old server.
                ServerSocket socket = new ServerSocket(0);
                socket.close();
                DeviceHelper.prefs().edit().putBoolean("guestMusicAccess", false).putBoolean("guestPhotoAccess", false)
                        .putBoolean("guestVideoAccess", false).putString("port", "" + socket.getLocalPort()).commit();
                baseUrl = DeviceHelper.startSharing();
            }
            SyncClient guest = new SyncClient(baseUrl);
            assertTrue(guest.login("guest").contains("accept"));
            // Without access the directive is refused with 403, while the servlet answers 500.
            int[] expected = access ? new int[] {200, 200} : new int[] {403, 500};
            assertArrayEquals(expected, guestStatus(guest, audioList, "/service/audioart?id=" + album));
            assertArrayEquals(expected, guestStatus(guest, imageList, "/service/image?id=" + image));
            assertArrayEquals(expected, guestStatus(guest, videoList, "/service/video?id=" + video));
        }
    }
}
