/*
 * Checks the edge cases of the media services against the fixture's running server. These cover
 * byte-range clamping and refusal, and paging past the last row. They also cover placeholder PNGs
 * for unknown art or thumbnails, and thumbnails made, cached and removed along with their image.
 * The rest cover entry naming inside download zips, a failed music store, and the lists a guest
 * may not reach. Each test builds its own rows and files before posting directives or fetching
 * servlets.
 */
package nextapp.websharing.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The rules and branches the media directives and servlets rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest extends MediaFixture {

    @Test
    public void streamRangesClampedAndUnsatisfiable() throws Exception {
        // The file holds "0123456789", ten bytes, and the row has no MIME type or title.
        long id = insert(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.DATA, file("a.mp3", "0123456789").getPath());
        // The end of 20 lies past the last byte and is clamped to 9, giving bytes 8-9 and a length
        // of 2.
        assertEquals("89", text(get(owner, "/service/audio?id=" + id, "Range: bytes=8-20")));
        assertEquals("bytes 8-9/10", owner.last.getHeaderField("Content-Range"));
        assertEquals("2", owner.last.getHeaderField("Content-Length"));
        get(owner, "/service/audio?id=" + id, "Range: bytes=10-");
        assertEquals(416, owner.status());
        assertEquals("bytes */10", owner.last.getHeaderField("Content-Range"));
        // Without a Range header the whole file comes back with 200, typed audio/mpeg although the
        // row names no type.
        assertEquals("0123456789", text(get(owner, "/service/audio?id=" + id, null)));
        assertEquals(200, owner.status());
        assertEquals("audio/mpeg", owner.last.getContentType());
    }

    @Test
    public void audioPageStartingPastTheLastRowIsEmpty() throws Exception {
        long album = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "A");
        long artist = insert(Audio.Artists.EXTERNAL_CONTENT_URI, Audio.Artists.ARTIST, "B");
        insert(Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME, "C");
        track("Music/t.mp3", "T", album, artist, 1, 1);
        for (String type : new String[] {"albums", "artists", "playlists", "tracks"}) {
            // Each kind has exactly one row, so start-index 1 is past its end: count still reports
            // 1 and no item is listed.
            String reply = owner.post("<audio id=\"m\"><list type=\"" + type + "\" start-index=\"1\" end-index=\"10\"/></audio>");
            assertEquals(type + reply, 200, owner.status());
            assertTrue(reply, reply.contains("count=\"1\"") && !reply.contains("<item>"));
        }
    }

    @Test
    public void whitePngWhenArtOrThumbnailIsUnknown() throws Exception {
        long album = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "A",
                Audio.Albums.ALBUM_ART, file("art.jpg", "art").getPath());
        // Art is known only once this session has listed the album.
        byte[] art = get(owner, "/service/audioart?id=" + album, null);
        // The unlisted album's art comes back as a PNG placeholder with no Expires header.
        assertEquals("image/png", owner.last.getContentType());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(art, 4));
        assertEquals(null, owner.last.getHeaderField("Expires"));
        // Id 999 matches no row, yet the thumbnail request still succeeds with a PNG.
        byte[] thumb = get(owner, "/service/image?id=999&thumb=1", null);
        assertEquals(200, owner.status());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(thumb, 4));
    }

    @Test
    public void thumbnailMadeWhenLibraryHasNoneAndDeletedWithImage() throws Exception {
        File jpeg = new File(storage, "DCIM/wide.jpg");
        jpeg.getParentFile().mkdirs();
        // A blank 1000 by 800 image written as a real JPEG, so it can be decoded.
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        long id = insert(Images.Media.EXTERNAL_CONTENT_URI, Images.Media.DATA, jpeg.getPath(),
                Images.Media.MIME_TYPE, "image/jpeg", Images.Media.BUCKET_ID, 1);

        // 1000x800 is wider than tall, so the width is halved until it fits 512.
        String reply = owner.post("<image id=\"i\"><list type=\"images\" start-index=\"0\" end-index=\"9\"/></image>");
        assertEquals(Arrays.asList("500"), values(reply, "thumb-width"));
        assertEquals(Arrays.asList("400"), values(reply, "thumb-height"));
        // Listing reports the size only; no cache file is written yet.
        File[] cache = new File(storage, ".WebSharing/ImageThumbnail").listFiles();
        assertEquals(0, cache.length);

        // Fetching the thumbnail makes it. One cache file appears, named with the image id and an
        // underscore, and its length equals the body's.
        byte[] thumb = get(owner, "/service/image?id=" + id + "&thumb=1", null);
        assertEquals("image/jpeg", owner.last.getContentType());
        cache = new File(storage, ".WebSharing/ImageThumbnail").listFiles();
        assertEquals(1, cache.length);
        assertTrue(cache[0].getName().startsWith(id + "_"));
        assertEquals(cache[0].length(), thumb.length);

        // Deleting the image also deletes its cached thumbnail.
        owner.post("<image id=\"d\"><delete><item>" + id + "</item></delete></image>");
        assertFalse(jpeg.exists());
        assertFalse(cache[0].exists());
    }

    @Test
    public void undecodableImageGetsNoThumbnail() throws Exception {
        // As on a phone, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file holds its path text, so decoding fails: the reply is 404 and no cache file is
        // written.
        long id = media(Images.Media.EXTERNAL_CONTENT_URI, "DCIM/broken.jpg", 1);
        get(owner, "/service/image?id=" + id + "&thumb=1", null);
        assertEquals(404, owner.status());
        assertEquals(0, new File(storage, ".WebSharing/ImageThumbnail").listFiles().length);
    }

    @Test
    public void downloadZipsNameFoldersAndVaryCollidingNames() throws Exception {
        long blue = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "Blue");
        long red = insert(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, "Red");
        // Both files are named song.mp3, one in folder x and one in folder y.
        long one = track("Music/x/song.mp3", "One", blue, 1, 1, 1);
        long two = track("Music/y/song.mp3", "Two", red, 1, 1, 1);

        // In a flat track zip the first file keeps its name and the second gets a different one,
        // so the entries do not collide. The archive is named Tracks.zip.
        List<String> names = zipEntries(get(owner, "/service/audiodownload?tracks=" + one + "," + two, null));
        assertTrue(owner.last.getHeaderField("Content-Disposition").contains("\"Tracks.zip\""));
        assertEquals(2, names.size());
        assertEquals("song.mp3", names.get(0));
        assertFalse(names.get(1).equals("song.mp3"));
        // By album, each track is placed under its album's name, so the equal file names stay
        // apart.
        assertEquals(Arrays.asList("Blue/song.mp3", "Red/song.mp3"),
                zipEntries(get(owner, "/service/audiodownload?albums=" + blue + "," + red, null)));
        assertTrue(owner.last.getHeaderField("Content-Disposition").contains("\"Albums.zip\""));
        // Ids unknown to the library leave an archive with a note.
        assertEquals(Arrays.asList("no-files-written.txt"),
                zipEntries(get(owner, "/service/imagedownload?folders=5,6", null)));
    }

    @Test
    public void musicUploadIsAnErrorWhenItsFolderCannotBeMade() throws Exception {
        // A file named Music stands where the upload folder would be made.
        file("Music", "");
        // The upload itself succeeds with 200; only the later store step fails.
        upload(owner, "P1", "song.mp3", "mp3-bytes");
        String reply = owner.post("<audio id=\"u\"><upload-store><upload-id>P1</upload-id></upload-store></audio>");
        assertEquals(Arrays.asList("error"), values(reply, "audio"));
    }

    @Test
    public void guestIsRefusedOwnerOnlyListsAndMusicUpdate() throws Exception {
        media(Images.Media.EXTERNAL_CONTENT_URI, "DCIM/i.jpg", 1);
        media(Video.Media.EXTERNAL_CONTENT_URI, "DCIM/v.mp4", 1);
        SyncClient guest = new SyncClient(baseUrl);
        guest.login("guest");
        // The plain image list is open to the guest and returns the single image.
        String cameraRoll = guest.post("<image id=\"i\"><list type=\"images\" start-index=\"0\" end-index=\"9\"/></image>");
        assertEquals(1, values(cameraRoll, "id").size());
        for (String directive : new String[] {
                "<image id=\"i\"><list type=\"images\" start-index=\"0\" end-index=\"9\" all=\"1\"/></image>",
                "<image id=\"i\"><list type=\"images\" start-index=\"0\" end-index=\"9\" folder=\"1\"/></image>",
                "<image id=\"i\"><list type=\"folders\" start-index=\"0\" end-index=\"9\"/></image>",
                "<video id=\"v\"><list type=\"videos\" start-index=\"0\" end-index=\"9\" all=\"1\"/></video>",
                "<audio id=\"u\"><upload-store><upload-id>P</upload-id></upload-store></audio>"}) {
            // Each of these is owner-only and is answered 403 for the guest.
            guest.post(directive);
            assertEquals(directive, 403, guest.status());
        }
        // The owner may store, but an unknown upload id is an error.
        String reply = owner.post("<audio id=\"u\"><upload-store><upload-id>P</upload-id></upload-store></audio>");
        assertEquals(Arrays.asList("error"), values(reply, "audio"));
    }
}
