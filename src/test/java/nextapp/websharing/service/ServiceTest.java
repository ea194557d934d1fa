/*
 * Runs the web sharing server end to end under Robolectric and checks its XML replies, status
 * codes, headers and the files left on disk. Before each test, setUp seeds a temporary storage
 * folder, the owner and guest passwords and a small docs tree through DeviceHelper. Each test then
 * calls start, which keeps the server's base URL in base, and drives every request through a
 * SyncClient. The Ring and BufferRing tests use those classes directly, with no server.
 */
package nextapp.websharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nextapp.websharing.DeviceHelper;
import nextapp.websharing.HomeActivity;
import nextapp.websharing.hostimpl.HostImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web service against the running server, started the app's way.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Passwords stored in preferences by setUp; SyncClient.login hashes them together with the
     * server's uid, so the plain text is never sent.
     */
    private static final String OWNER = "own3r";
    private static final String GUEST = "gu3st";

    /**
     * Storage root returned by DeviceHelper.setUp; every file check in the tests is a path
     * relative to it.
     */
    private File storage;
    /**
     * Server base URL, set only by start; directMode builds its own URL and leaves this unset.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        storage = DeviceHelper.setUp();
        // Guest access is on with its own password; authRules and the guest write test change
        // these preferences before calling start.
        DeviceHelper.prefs().edit().putString("ownerPassword", OWNER).putBoolean("guestEnabled", true)
                .putString("guestPassword", GUEST).commit();
        // Ten bytes, so the range tests can check offsets directly: bytes=2-5 returns "2345" with
        // Content-Range "bytes 2-5/10".
        write("docs/a.txt", "0123456789");
        // A dot file, left out of listings unless hidden="true" is asked for, which is why /docs
        // counts 2 items normally and 3 with hidden.
        write("docs/.h", "hidden");
        // Empty folder; it appears in listings as directory="true" with no size attribute.
        new File(storage, "docs/sub").mkdirs();
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    /**
     * Creates missing parent folders first, so a nested path such as docs/sub/c.txt can be written
     * in one call.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * When a password is given, it logs in and asserts acceptance; from then on the client signs
     * every request with that password.
     */
    private SyncClient start(String password) throws Exception {
        base = DeviceHelper.startSharing();
        SyncClient c = new SyncClient(base);
        if (password != null) {
            assertTrue(c.login(password).contains("<status>accept</status>"));
        }
        return c;
    }

    /**
     * Wraps one file operation in a file directive with id f; SyncClient.post then adds the
     * numbered envelope.
     */
    private static String file(SyncClient c, String operation) throws Exception {
        return c.post("<file id=\"f\">" + operation + "</file>");
    }

    /**
     * The index window 0 to 100 covers every fixture listing; attributes must begin with a space
     * because they are joined straight after end-index.
     */
    private static String list(SyncClient c, String attributes, String path) throws Exception {
        return file(c, "<list start-index=\"0\" end-index=\"100\"" + attributes + ">" + path + "</list>");
    }

    // The web page, a missing page, and the redirect of /service to /service/.
    @Test
    public void webPage() throws Exception {
        SyncClient c = start(null);
        String page = c.request("GET", base + "/", null, null);
        assertEquals(200, c.status());
        assertTrue(c.last.getContentType().startsWith("text/html"));
        assertTrue(page.contains("<h1>WebSharing</h1>"));
        c.request("GET", base + "/missing.html", null, null);
        assertEquals(404, c.status());
        c.request("GET", base + "/service", null, null);
        // 302 is visible only because SyncClient turns off automatic redirect following.
        assertEquals(302, c.status());
        assertEquals(base + "/service/", c.last.getHeaderField("Location"));
    }

    // Loading the auth parameters: uid, storages, media indices, locale and version.
    @Test
    public void authLoad() throws Exception {
        SyncClient c = start(null);
        String r = c.post("<auth id=\"a\"><load/></auth>");
        assertEquals(200, c.status());
        // The uid must be lowercase letters and digits, and it comes before the storage list in
        // the reply.
        assertTrue(r, r.matches("(?s).*<auth id=\"a\"><uid>[0-9a-z]+</uid><storage><storage-base name=\"[^\"]+\">.*"));
        assertTrue(r, r.contains("<media-index name="));
        assertTrue(r, r.contains("<locale>en</locale><version>WebSharing "));
        // Normal sharing reports no direct element; directMode expects it to be 1.
        assertFalse(r, r.contains("<direct>"));
    }

    // Owner and guest login with their permissions, logout, a wrong password and an unknown uid.
    @Test
    public void login() throws Exception {
        SyncClient c = start(null);
        String r = c.login(OWNER);
        assertTrue(r, r.matches("(?s).*<session>.+</session><status>accept</status><owner>true</owner></auth>.*"));
        r = c.post("<auth id=\"c\"><logout/></auth>");
        assertTrue(r, r.contains("<status>exit</status>"));

        // After logout the same client logs in again, now as guest, and gets the four access
        // permissions but not owner.
        r = c.login(GUEST);
        assertTrue(r, r.contains("<status>accept</status><owner>false</owner><permission>fileAccess</permission>"
                + "<permission>musicAccess</permission><permission>photoAccess</permission><permission>videoAccess</permission></auth>"));

        assertTrue(c.login("wrong").contains("<status>decline</status>"));
        // The uid "other" does not match the server's, so the reply is invaliduid whatever the
        // passhash holds.
        r = c.post("<auth id=\"b\"><login><passhash>x</passhash><uid>other</uid></login></auth>");
        assertTrue(r, r.contains("<status>invaliduid</status>"));
    }

    // Once logged in, requests need a valid hash; a repeated or older request id does not run again.
    @Test
    public void hashVerification() throws Exception {
        SyncClient c = start(OWNER);
        String body = "<s id=\"1\"><status id=\"d\"/></s>";
        // Sent with request, not send, so the session cookie is present but there is no hash at
        // all; once logged in, this alone gives 403.
        c.request("POST", base + "/service/?client=x", body, null);
        assertEquals(403, c.status());
        c.request("POST", base + "/service/?client=x&hash=AAAA", body, null);
        assertEquals(403, c.status());
        assertTrue(c.post("<status id=\"d\"/>").contains("<battery>"));

        // A repeated request id returns the stored reply instead of running again.
        String request = "<s id=\"50\"><file id=\"f\"><new-folder parent=\"/\">N</new-folder></file></s>";
        // The id is set by hand: login used envelope ids 1 and 2, and the post above used 3, so 50
        // is newer than all of them.
        String first = c.send(request);
        assertTrue(first, first.contains("<file id=\"f\">ok</file>"));
        assertEquals(first, c.send(request));
        // An older id gets an empty reply.
        assertTrue(c.send("<s id=\"49\"><status id=\"d\"/></s>").endsWith("<r/>"));
    }

    // The status reply: battery, processor, wireless, charging and storage.
    @Test
    public void status() throws Exception {
        SyncClient c = start(OWNER);
        String r = c.post("<status id=\"d\"/>");
        // Battery 80 and charging true must match exactly, while processor usage and wireless only
        // need digits, and storage sizes must be non-zero.
        assertTrue(r, r.matches("(?s).*<status id=\"d\"><battery>80</battery><processor-usage>\\d+</processor-usage>"
                + "<wireless>\\d+</wireless><charging>true</charging>"
                + "<storage available=\"[1-9]\\d*\" capacity=\"[1-9]\\d*\" display-name=\"[^\"]+\" name=\"[^\"]+\"/></status>.*"));
    }

    // Folder listing with and without hidden files, by index range, and outside or missing paths.
    @Test
    public void fileList() throws Exception {
        SyncClient c = start(OWNER);
        String r = list(c, "", "/docs");
        // The folder sub is listed before the file a.txt, and only the file has a size, here 10
        // bytes.
        assertTrue(r, r.matches("(?s).*<file-list count=\"2\" end-index=\"100\" path=\"/docs\" start-index=\"0\">"
                + "<item date=\"\\d+\" directory=\"true\">sub</item><item date=\"\\d+\" size=\"10\">a.txt</item></file-list>.*"));
        r = list(c, " hidden=\"true\"", "/docs");
        assertTrue(r, r.contains("count=\"3\"") && r.contains(">.h</item>"));
        // With hidden files counted, the window from index 1 to 2 yields .h alone, as the last
        // item, with neither sub nor a.txt.
        r = file(c, "<list start-index=\"1\" end-index=\"2\" hidden=\"true\">/docs</list>");
        assertTrue(r, r.contains("\">.h</item></file-list>") && !r.contains(">sub<") && !r.contains(">a.txt<"));
        // "/.." climbs out of the storage root and gives a security error, which is not the same
        // as notfound for a missing path.
        assertTrue(list(c, "", "/..").contains("<error>security</error>"));
        assertTrue(list(c, "", "/nope").contains("<error>notfound</error>"));
    }

    // New folder, rename, copy, move and delete, with their error replies.
    @Test
    public void fileOperations() throws Exception {
        SyncClient c = start(OWNER);
        assertTrue(file(c, "<new-folder parent=\"/\">N</new-folder>").contains(">ok<"));
        // Creating the same folder twice answers exists, and a name containing a slash answers a
        // plain error.
        assertTrue(file(c, "<new-folder parent=\"/\">N</new-folder>").contains(">exists<"));
        assertTrue(file(c, "<new-folder parent=\"/\">a/b</new-folder>").contains(">error<"));
        assertTrue(file(c, "<rename path=\"/docs/a.txt\">b.txt</rename>").contains(">ok<"));
        assertTrue(new File(storage, "docs/b.txt").isFile());
        // Renaming onto the existing folder sub is refused with error:exists, and b.txt keeps its
        // name.
        assertTrue(file(c, "<rename path=\"/docs/b.txt\">sub</rename>").contains(">error:exists<"));
        // Copy keeps the source; both items, file and folder, land in /N.
        assertTrue(file(c, "<copy source=\"/docs\" target=\"/N\"><item>b.txt</item><item>sub</item></copy>").contains(">ok<"));
        assertTrue(new File(storage, "N/b.txt").isFile() && new File(storage, "docs/b.txt").isFile());
        assertTrue(file(c, "<copy source=\"/docs\" target=\"/N\"><item>b.txt</item></copy>").contains(">error:exists<"));
        // Copying /docs into its own subfolder docs/sub is refused as nesting before anything is
        // written.
        assertTrue(file(c, "<copy source=\"/\" target=\"/docs/sub\"><item>docs</item></copy>").contains(">error:nesting<"));
        // The target /N/sub exists only because the copy above brought sub over; afterwards the
        // file is gone from docs.
        assertTrue(file(c, "<move source=\"/docs\" target=\"/N/sub\"><item>b.txt</item></move>").contains(">ok<"));
        assertTrue(new File(storage, "N/sub/b.txt").isFile() && !new File(storage, "docs/b.txt").exists());
        assertTrue(file(c, "<delete path=\"/\"><item>N</item></delete>").contains(">ok<"));
        assertFalse(new File(storage, "N").exists());
        // Deleting a folder that is already gone answers a plain error.
        assertTrue(file(c, "<delete path=\"/\"><item>N</item></delete>").contains(">error<"));

        // A guest without file update is refused.
        c.login(GUEST);
        // The guest may still list, but a write returns HTTP 403 instead of an XML error, and
        // nothing appears under the Guest folder.
        assertTrue(list(c, "", "/").contains("<file-list"));
        file(c, "<new-folder parent=\"/\">G</new-folder>");
        assertEquals(403, c.status());
        assertFalse(new File(storage, "Guest/G").exists());
    }

    /**
     * Builds a multipart body with boundary XyZ, one part per name, each holding "content of "
     * plus the name, and ends with the closing delimiter. The Content-Type header passed here
     * replaces the XML content type that request sets by default.
     */
    private String upload(SyncClient c, String id, String... names) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"").append(name)
                    .append("\"\r\nContent-Type: text/plain\r\n\r\ncontent of ").append(name).append("\r\n");
        }
        body.append("--XyZ--\r\n");
        return c.request("POST", base + "/service/upload?id=" + id, body.toString(), "Content-Type: multipart/form-data; boundary=XyZ");
    }

    /**
     * Asks the server to move every file held under an upload id into /docs.
     */
    private static String store(SyncClient c, String id) throws Exception {
        return file(c, "<upload-store><upload-id>" + id + "</upload-id><storage-path>/docs</storage-path></upload-store>");
    }

    // A multipart upload stored into a folder; an unknown upload id is an error.
    @Test
    public void uploadAndStore() throws Exception {
        SyncClient c = start(OWNER);
        // Both files go up under id P1, and they reach /docs only once P1 is stored.
        upload(c, "P1", "u1.txt", "u2.txt");
        assertEquals(200, c.status());
        assertTrue(store(c, "P1").contains(">ok<"));
        assertEquals("content of u1.txt", c.request("GET", c.url("/service/file?path=/docs/u1.txt"), null, null));
        assertTrue(new File(storage, "docs/u2.txt").isFile());
        // P2 was never uploaded, so storing it is an error.
        assertTrue(store(c, "P2").contains(">error<"));
    }

    // Streaming with byte ranges, file GET, and download of one file or of a zip.
    @Test
    public void streamFileAndDownload() throws Exception {
        SyncClient c = start(OWNER);
        // With no Range header, the stream answers 200 with the whole file.
        assertEquals("0123456789", c.request("GET", c.url("/service/stream?path=/docs/a.txt"), null, null));
        assertEquals(200, c.status());
        assertEquals("2345", c.request("GET", c.url("/service/stream?path=/docs/a.txt"), null, "Range: bytes=2-5"));
        assertEquals(206, c.status());
        assertEquals("bytes 2-5/10", c.last.getHeaderField("Content-Range"));
        // A start offset that is not a number gives 400, not the whole file.
        c.request("GET", c.url("/service/stream?path=/docs/a.txt"), null, "Range: bytes=x-5");
        assertEquals(400, c.status());

        // The file endpoint serves the file inline, with no Content-Disposition, and with a type
        // taken from its extension.
        assertEquals("0123456789", c.request("GET", c.url("/service/file?path=/docs/a.txt"), null, null));
        assertEquals("text/plain", c.last.getContentType());
        assertNull(c.last.getHeaderField("Content-Disposition"));

        // A single file item is downloaded as is, as an attachment with its own name.
        assertEquals("0123456789", c.request("GET", c.url("/service/download?path=/docs&item=a.txt"), null, null));
        assertEquals("attachment; filename=\"a.txt\"", c.last.getHeaderField("Content-Disposition"));

        // Gives sub some content so the zip holds a nested entry; the folder adds no entry of its
        // own, only sub/c.txt.
        write("docs/sub/c.txt", "c");
        c.request("GET", c.url("/service/download?path=/docs&item=a.txt&item=sub"), null, null);
        // With more than one item, the zip takes the name of the parent folder, so /docs gives
        // docs.zip.
        assertEquals("attachment; filename=\"docs.zip\"", c.last.getHeaderField("Content-Disposition"));
        assertEquals("[a.txt, sub/c.txt]", zipEntries(c.body).toString());
    }

    /**
     * Reads only the entry headers of the zip and returns the names in archive order.
     */
    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            names.add(e.getName());
        }
        return names;
    }

    // START_DIRECT: direct access on port 2112 logs in as owner with an empty password.
    @Test
    public void directMode() throws Exception {
        // Starts the activity with the direct-start intent and lets queued work run, so the direct
        // server is listening on port 2112 before the first request.
        Robolectric.buildActivity(HomeActivity.class, new Intent("nextapp.websharing.action.START_DIRECT")).setup();
        DeviceHelper.idle();
        SyncClient c = new SyncClient("http://127.0.0.1:2112");
        assertTrue(c.post("<auth id=\"a\"><load/></auth>").contains("<direct>1</direct>"));
        assertTrue(c.login("").contains("<owner>true</owner>"));
        // A raw request with another client id and no hash still lists /docs here.
        String r = c.request("POST", "http://127.0.0.1:2112/service/?client=d",
                "<s id=\"1\"><file id=\"f\"><list start-index=\"0\" end-index=\"9\">/docs</list></file></s>", null);
        assertTrue(r, r.contains(">a.txt</item>"));
    }

    // Rules and error paths

    @Test
    public void syncErrorsMapToStatusCodes() throws Exception {
        SyncClient c = start(OWNER);
        // Broken XML, an envelope with no id and an id that is not a number are each 400 before
        // any directive runs.
        c.send("<s id=\"1\"><status");
        assertEquals(400, c.status());
        c.send("<s><status id=\"d\"/></s>");
        assertEquals(400, c.status());
        c.send("<s id=\"x\"><status id=\"d\"/></s>");
        assertEquals(400, c.status());
        // An unknown directive is 400, but an unknown operation inside a known file directive is
        // 500.
        c.post("<nothing id=\"d\"/>");
        assertEquals(400, c.status());
        c.post("<file id=\"f\"><nothing/></file>");
        assertEquals(500, c.status());
        // /service/ takes POST only, so GET gives 405.
        c.request("GET", base + "/service/", null, null);
        assertEquals(405, c.status());
        // A failed request stores nothing, so its id can be used again.
        assertTrue(c.send("<s id=\"4\"><status id=\"d\"/></s>").contains("<battery>"));
    }

    @Test
    public void rangeRules() throws Exception {
        SyncClient c = start(OWNER);
        String url = c.url("/service/stream?path=/docs/a.txt");
        // An open range runs to the end of the file: 5- on ten bytes gives "56789" and "bytes
        // 5-9/10".
        assertEquals("56789", c.request("GET", url, null, "Range: bytes=5-"));
        assertEquals("bytes 5-9/10", c.last.getHeaderField("Content-Range"));
        // A unit other than bytes is ignored, so the whole file comes back with 200.
        assertEquals("0123456789", c.request("GET", url, null, "Range: items=5-"));
        assertEquals(200, c.status());
        // A range with no dash, or with several ranges, is rejected with 400 instead of being
        // served whole.
        c.request("GET", url, null, "Range: bytes=5");
        assertEquals(400, c.status());
        c.request("GET", url, null, "Range: bytes=1-2,4-5");
        assertEquals(400, c.status());
    }

    @Test
    public void authRules() throws Exception {
        DeviceHelper.prefs().edit().putBoolean("guestEnabled", false).commit();
        SyncClient c = start(null);
        // Servlets other than the sync API need a logged-in session.
        c.request("GET", c.url("/service/stream?path=/docs/a.txt"), null, null);
        // Without a logged-in session, the servlet answers 500, not 403.
        assertEquals(500, c.status());
        // A disabled role has no password, and no hash matches it.
        assertTrue(c.login("null").contains("<status>decline</status>"));

        c.login(OWNER);
        // The hash covers the query string of servlet requests.
        String signed = c.url("/service/stream?path=/docs/a.txt");
        assertEquals("0123456789", c.request("GET", signed, null, null));
        // Swapping the file name after signing breaks the hash, so the request fails even though
        // the session is valid.
        c.request("GET", signed.replace("a.txt", ".h"), null, null);
        assertEquals(500, c.status());

        // A failed login logs the owner out.
        assertTrue(c.login("wrong").contains("<status>decline</status>"));
        // The URL signed earlier with the owner password is now refused: the server ended the
        // owner session when the login failed.
        c.request("GET", signed, null, null);
        assertEquals(500, c.status());
    }

    @Test
    public void uploadNameConflicts() throws Exception {
        SyncClient c = start(OWNER);
        // A bare Windows path keeps only its last part, so both names become a.txt. Since a.txt
        // exists, they are stored as "a (2).txt" and "a (3).txt", and the later P2 upload becomes
        // "a (4).txt", while the original is left as it was.
        upload(c, "P1", "a.txt", "C:\\dir\\a.txt");
        assertTrue(store(c, "P1").contains(">ok<"));
        upload(c, "P2", "a.txt");
        assertTrue(store(c, "P2").contains(">ok<"));
        assertEquals("0123456789", c.request("GET", c.url("/service/file?path=/docs/a.txt"), null, null));
        // %20 is an encoded space; url passes the path through as written, so it has to be encoded
        // by hand.
        assertEquals("content of a.txt", c.request("GET", c.url("/service/file?path=/docs/a%20(2).txt"), null, null));
        assertEquals("content of C:\\dir\\a.txt", c.request("GET", c.url("/service/file?path=/docs/a%20(3).txt"), null, null));
        assertEquals("content of a.txt", c.request("GET", c.url("/service/file?path=/docs/a%20(4).txt"), null, null));
        // A name longer than the file system allows cannot be stored, and that is not "ok".
        upload(c, "P4", "n".repeat(300) + ".txt");
        store(c, "P4");
        assertEquals(500, c.status());
        // A body that is not multipart, sent with the default XML content type, is refused with
        // 400.
        c.request("POST", base + "/service/upload?id=P3", "x", null);
        assertEquals(400, c.status());
    }

    @Test
    public void filesStayInsideUserRoot() throws Exception {
        // As guest, ".." and a missing name are skipped, so the zip holds only its
        // no-files-written.txt entry.
        SyncClient c = start(GUEST);
        c.request("GET", c.url("/service/download?path=/&item=..&item=missing"), null, null);
        assertEquals("[no-files-written.txt]", zipEntries(c.body).toString());
        c.request("GET", c.url("/service/download?path=/&item=../docs/a.txt"), null, null);
        assertEquals("[no-files-written.txt]", zipEntries(c.body).toString());
        c.request("GET", c.url("/service/file?path=/missing"), null, null);
        assertEquals(404, c.status());
        // Paths that climb out of the guest root fail with 500, while a plain missing path inside
        // it gives 404.
        c.request("GET", c.url("/service/stream?path=/../docs/a.txt"), null, null);
        assertEquals(500, c.status());
        c.request("GET", c.url("/service/file?path=/../docs/a.txt"), null, null);
        assertEquals(500, c.status());
    }

    @Test
    public void guestWritesStayInsideGuestFolder() throws Exception {
        // With guestFileUpdate on, the guest may write, but only inside its own root.
        DeviceHelper.prefs().edit().putBoolean("guestFileUpdate", true).commit();
        SyncClient c = start(GUEST);
        upload(c, "P1", "g.txt");
        assertTrue(file(c, "<upload-store><upload-id>P1</upload-id><storage-path>/../docs</storage-path></upload-store>").contains(">error<"));
        assertTrue(file(c, "<new-folder parent=\"/..\">N</new-folder>").contains(">error<"));
        assertTrue(file(c, "<copy source=\"/../docs\" target=\"/\"><item>a.txt</item></copy>").contains(">error<"));
        // None of the writes that climb out of the guest root leave anything in docs, in the
        // storage root, or copied into Guest.
        assertFalse(new File(storage, "docs/g.txt").exists() || new File(storage, "N").exists());
        assertFalse(new File(storage, "Guest/a.txt").exists());
    }

    @Test
    public void ringRethrowsAWriterFailureOnShortInput() throws Exception {
        // The input has only 10 bytes and the writer fails on its first byte; process must throw
        // that same IOException, with its message, instead of ending normally.
        Ring ring = new Ring(new ByteArrayInputStream(new byte[10]), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }, 4096, 256);
        // A no-op progress listener is set before process.
        ring.setProgressListener(bytesRead -> { });
        try {
            ring.process();
            fail();
        } catch (IOException expected) {
            assertEquals("disk full", expected.getMessage());
        }
    }

    @Test
    public void bufferRingKeepsTheBufferTheReaderTookLast() throws Exception {
        BufferRing ring = new BufferRing();
        // The writer takes 255 input buffers before the reader takes its first output buffer.
        for (int i = 0; i < 255; i++) {
            ring.getNextInputBuffer();
        }
        BufferRing.Buffer reading = ring.getNextOutputBuffer();
        // The 256th input buffer is taken here; the next call, on another thread, must then block.
        ring.getNextInputBuffer();
        FutureTask<BufferRing.Buffer> next = new FutureTask<BufferRing.Buffer>(ring::getNextInputBuffer);
        new Thread(next).start();
        // After 100 ms the call is still waiting, which shows it is blocked and not merely slow.
        Thread.sleep(100);
        assertFalse(next.isDone());
        // Once the reader moves on, the blocked call returns the very buffer the reader held,
        // checked by identity.
        ring.getNextOutputBuffer();
        assertSame(reading, next.get(5, TimeUnit.SECONDS));
    }

    /**
     * No login is needed: the upload servlet accepts the request by its id alone.
     */
    @Test
    public void uploadIsAnActiveTransfer() throws Exception {
        start(null);
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/service/upload?id=P1").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        // Chunked mode sends the first part before the body is complete, so the server is still
        // inside the upload while the test checks the flag.
        c.setChunkedStreamingMode(0);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream out = c.getOutputStream();
        out.write("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"t.txt\"\r\n\r\nabc".getBytes("UTF-8"));
        out.flush();
        // Polls for up to 100 × 50 ms = 5 s, since the server picks up the partial body on its own
        // thread.
        for (int i = 0; i < 100 && !HostImpl.isTransferActive(); i++) {
            Thread.sleep(50);
        }
        assertTrue(HostImpl.isTransferActive());
        out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        // The flag is cleared once the upload has finished and been answered.
        assertFalse(HostImpl.isTransferActive());
    }
}
