/*
 * Exercises the WebDAV server end to end under Robolectric. Each test writes its files into the
 * storage folder that DeviceHelper provides, then starts sharing, then sends requests through
 * DavClient, signed as owner with the password written to prefs in setUp. It then checks status
 * codes, XML bodies and the files on disk. Lock state lives in static tables of WebDavProcessor,
 * so setUp empties them before every test.
 */
package nextapp.websharing.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import nextapp.websharing.DeviceHelper;
import nextapp.websharing.webdav.DavClient.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/**
 * WebDAV against the running server: each method as a client uses it, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest {

    /**
     * LOCK request body; the %s takes the scope element name, exclusive or shared.
     */
    private static final String LOCK_BODY = "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:%s/>"
            + "</D:lockscope><D:locktype><D:write/></D:locktype><D:owner>t</D:owner></D:lockinfo>";

    private File storage;
    private int port;
    private DavClient owner;

    @Before
    public void setUp() {
        // Gives the folder the internal catalog serves; the listening port is then read back from
        // prefs as a string.
        storage = DeviceHelper.setUp();
        port = Integer.parseInt(DeviceHelper.prefs().getString("port", null));
        // Written before any start call, so the server checks Digest answers against ownerpw.
        DeviceHelper.prefs().edit().putString("ownerPassword", "ownerpw").commit();
        owner = new DavClient(port, "owner", "ownerpw");
        // These tables are static, so without clearing them a lock taken in one test would still
        // give 423 in the next.
        WebDavProcessor.resourceLocks.clear();
        WebDavProcessor.collectionLocks.clear();
        WebDavProcessor.lockNullResources.clear();
    }

    @After
    public void tearDown() {
        DeviceHelper.tearDown();
    }

    private void start() {
        // Kept apart from setUp so a test can create files and prefs before sharing begins.
        DeviceHelper.startSharing();
    }

    private File file(String name, String content) throws Exception {
        File f = new File(storage, name);
        // Creates missing parents, so names such as docs/a.txt or guest/shared.txt work in one
        // call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The body, after checking that it is well-formed XML. */
    private static String xml(Response r) throws Exception {
        // Parsing throws on a malformed body, which fails the test; the body is returned so checks
        // can go on using it.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(r.body)));
        return r.body;
    }

    /**
     * Expects 200, a Lock-Token header that is exactly <opaquelocktoken:...> and the requested
     * scope echoed back. It returns the token without brackets, so callers wrap it as If:
     * (<token>) or Lock-Token: <token>.
     */
    private String lock(String uri, String scope, String... headers) throws Exception {
        Response r = owner.send("LOCK", uri, String.format(LOCK_BODY, scope), headers);
        assertEquals(200, r.status);
        Matcher m = Pattern.compile("<(opaquelocktoken:[^>]+)>").matcher(r.header("Lock-Token"));
        assertTrue(m.matches());
        assertTrue(xml(r).contains("<D:lockscope><D:" + scope + "/></D:lockscope>"));
        return m.group(1);
    }

    // OPTIONS answers without credentials with the DAV level and the allowed methods.
    @Test
    public void optionsNeedsNoCredentials() throws Exception {
        start();
        // With a null user, send never retries, so the 200 shows OPTIONS passes without any
        // Authorization header.
        Response r = new DavClient(port, null, null).send("OPTIONS", "/internal/", null);
        assertEquals(200, r.status);
        assertEquals("1,2", r.header("DAV"));
        for (String method : "OPTIONS GET HEAD POST PUT DELETE PROPFIND PROPPATCH MKCOL COPY MOVE LOCK UNLOCK"
                .split(" ")) {
            // contains is used, so the order of the Allow list does not matter.
            assertTrue(method, r.header("Allow").contains(method));
        }
    }

    // Without credentials, or with a wrong password, the answer is a Digest challenge; the owner gets in.
    @Test
    public void digestChallengeThenAccess() throws Exception {
        start();
        // The anonymous client stops at the challenge; the wrong password fails on the signed
        // retry as well; owner passes on the retry.
        Response r = new DavClient(port, null, null).send("PROPFIND", "/", null, "Depth: 0");
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate"), r.header("WWW-Authenticate")
                .matches("Digest realm=\"WebSharing\", qop=\"auth\", nonce=\"[0-9a-f]+\""));
        assertEquals(401, new DavClient(port, "owner", "wrong").send("PROPFIND", "/", null, "Depth: 0").status);
        assertEquals(207, owner.send("PROPFIND", "/", null, "Depth: 0").status);
    }

    // PROPFIND of the root, of a folder to every depth, of named properties and of property names.
    @Test
    public void propFindListsCatalogsFoldersAndNamedProperties() throws Exception {
        file("docs/a.txt", "hello");
        // A file name with ? checks that hrefs are percent-encoded.
        file("docs/q?.txt", "x");
        new File(storage, "docs/sub").mkdir();
        start();

        Response root = owner.send("PROPFIND", "/", null, "Depth: 1");
        assertEquals(207, root.status);
        assertTrue(xml(root).contains("<D:href>/</D:href>"));
        assertTrue(root.body.contains("<D:href>/internal</D:href>"));
        assertTrue(root.body.contains("<D:displayname>internal</D:displayname>"));

        Response folder = owner.send("PROPFIND", "/internal/docs", null, "Depth: infinity");
        assertEquals(207, folder.status);
        // Counts response elements as pieces minus one: the docs folder itself, a.txt, q?.txt and
        // sub give 4.
        assertEquals(4, xml(folder).split("<D:response>").length - 1);
        // ? is sent as %3f, with lowercase hex.
        assertTrue(folder.body.contains("<D:href>/internal/docs/q%3f.txt</D:href>"));
        assertTrue(folder.body.contains("<D:href>/internal/docs/sub</D:href><D:propstat><D:prop>"
                + "<D:creationdate>"));
        // 5 is the byte length of hello.
        assertTrue(folder.body.contains("<D:getcontentlength>5</D:getcontentlength>"));

        Response props = owner.send("PROPFIND", "/internal/docs/a.txt", "<?xml version=\"1.0\"?>"
                + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/><D:getlastmodified/>"
                + "<X:foo xmlns:X=\"urn:x\"/></D:prop></D:propfind>", "Depth: 0");
        assertEquals(207, props.status);
        // The property in an unknown namespace is declared with a generated prefix ns0 and
        // answered in its own 404 propstat, after the 200 propstat of the known ones.
        assertTrue(props.body.contains(" xmlns:ns0=\"urn:x\">"));
        assertTrue(props.body, xml(props).matches("(?s).*<D:prop><D:getcontentlength>5</D:getcontentlength>"
                + "<D:getlastmodified>\\w{3}, \\d\\d \\w{3} \\d{4} [\\d:]{8} GMT</D:getlastmodified></D:prop>"
                + "<D:status>HTTP/1.1 200 OK</D:status>.*<D:prop><ns0:foo/></D:prop>"
                + "<D:status>HTTP/1.1 404 Not Found</D:status>.*"));
        // Only the named properties come back, so displayname is absent.
        assertFalse(props.body.contains("displayname"));

        Response names = owner.send("PROPFIND", "/internal/docs/a.txt",
                "<D:propfind xmlns:D=\"DAV:\"><D:propname/></D:propfind>", "Depth: 0");
        assertTrue(names.body.contains("<D:getcontenttype/><D:getlastmodified/>"));
        // A missing resource gives 404; a truncated XML body gives 400 rather than a multistatus.
        assertEquals(404, owner.send("PROPFIND", "/internal/nope", null).status);
        assertEquals(400, owner.send("PROPFIND", "/internal/docs", "<D:propfind", "Depth: 0").status);
    }

    // GET and HEAD of a file; a missing file or a folder is not found.
    @Test
    public void getAndHeadOfFiles() throws Exception {
        file("a.txt", "hello");
        start();
        Response get = owner.send("GET", "/internal/a.txt", null);
        assertEquals(200, get.status);
        assertEquals("hello", get.body);
        assertTrue(get.header("Content-Type").startsWith("text/plain"));
        Response head = owner.send("HEAD", "/internal/a.txt", null);
        assertEquals(200, head.status);
        assertEquals("5", head.header("Content-Length"));
        // HEAD reports the length of hello but sends no body.
        assertEquals("", head.body);
        assertEquals(404, owner.send("GET", "/internal/missing.txt", null).status);
        // A folder is not served by GET, so it answers 404 like a missing file.
        assertEquals(404, owner.send("GET", "/internal", null).status);
    }

    // PUT creates a file; a PUT with Content-Range writes into it through the upload cache.
    @Test
    public void putThenPartialPut() throws Exception {
        start();
        assertEquals(201, owner.send("PUT", "/internal/new.txt", "abcdef").status);
        assertEquals("abcdef", owner.send("GET", "/internal/new.txt", null).body);
        // Range 2-3 replaces bytes 2 and 3 of the six-byte file: abcdef becomes abXYef. The answer
        // is 201 even though the file already exists.
        assertEquals(201, owner.send("PUT", "/internal/new.txt", "XY", "Content-Range: bytes 2-3/6").status);
        assertEquals("abXYef", read(new File(storage, "new.txt")));
        assertTrue(new File(storage, ".WebSharing/UploadCache/internal.new.txt").exists());
    }

    // Range parsing: a malformed Content-Range fails and leaves the file alone.
    @Test
    public void malformedContentRangeIsRefused() throws Exception {
        File f = file("r.txt", "abcdef");
        start();
        // A total of * is refused with 500 and the file keeps its content.
        assertEquals(500, owner.send("PUT", "/internal/r.txt", "XY", "Content-Range: bytes 2-3/*").status);
        assertEquals("abcdef", read(f));
        // A range beyond the end grows the file: writing byte 7 of a six-byte file makes it 8
        // bytes long.
        assertEquals(201, owner.send("PUT", "/internal/r.txt", "Z", "Content-Range: bytes 7-7/8").status);
        assertEquals(8, f.length());
    }

    // MKCOL, COPY, MOVE and DELETE, and the cases they refuse.
    @Test
    public void mkcolDeleteCopyMove() throws Exception {
        file("a.txt", "A");
        start();
        assertEquals(201, owner.send("MKCOL", "/internal/dir", null).status);
        assertTrue(new File(storage, "dir").isDirectory());
        // An existing folder gives 405, a missing parent 409, and the catalog root itself 403.
        assertEquals(405, owner.send("MKCOL", "/internal/dir", null).status);
        assertEquals(409, owner.send("MKCOL", "/internal/no/dir", null).status);
        assertEquals(403, owner.send("MKCOL", "/internal", null).status);

        String dest = "Destination: http://127.0.0.1:" + port + "/internal/dir/";
        assertEquals(201, owner.send("COPY", "/internal/a.txt", null, dest + "b.txt").status);
        assertEquals("A", read(new File(storage, "dir/b.txt")));
        // With Overwrite: F and an existing target, COPY answers 412.
        assertEquals(412, owner.send("COPY", "/internal/a.txt", null, dest + "b.txt", "Overwrite: F").status);
        // The + stays literal in the stored name and is not turned into a space.
        assertEquals(201, owner.send("MOVE", "/internal/a.txt", null, dest + "c+d.txt").status);
        assertFalse(new File(storage, "a.txt").exists());
        assertEquals("A", read(new File(storage, "dir/c+d.txt")));
        // The source is gone after MOVE, so a second MOVE gives 404.
        assertEquals(404, owner.send("MOVE", "/internal/a.txt", null, dest + "e.txt").status);

        // The folder is removed along with the b.txt and c+d.txt inside it.
        assertEquals(204, owner.send("DELETE", "/internal/dir", null).status);
        assertFalse(new File(storage, "dir").exists());
        assertEquals(404, owner.send("DELETE", "/internal/dir", null).status);
        assertEquals(403, owner.send("DELETE", "/internal", null).status);
    }

    // Overwrite and Destination rules of COPY and MOVE
    @Test
    public void copyMoveOverwriteAndDestinationRules() throws Exception {
        file("a.txt", "A");
        file("b.txt", "B");
        file("d/x.txt", "X");
        start();
        String dest = "Destination: http://127.0.0.1:" + port + "/internal/";
        // Without an Overwrite header an existing target is replaced, and the answer is 204 rather
        // than 201.
        assertEquals(204, owner.send("COPY", "/internal/a.txt", null, dest + "b.txt").status);
        assertEquals("A", read(new File(storage, "b.txt")));
        // A folder moved onto a file replaces it, so b.txt turns into a folder holding x.txt.
        assertEquals(204, owner.send("MOVE", "/internal/d", null, dest + "b.txt", "Overwrite: T").status);
        assertEquals("X", read(new File(storage, "b.txt/x.txt")));
        assertFalse(new File(storage, "d").exists());
        assertEquals(409, owner.send("MOVE", "/internal/a.txt", null, dest + "no/a.txt").status);
        // By now b.txt is a folder, so this copies it into itself and is refused with 403.
        assertEquals(403, owner.send("COPY", "/internal/b.txt", null, dest + "b.txt/in").status);
        // A Destination at the root, outside any catalog, gives 403; one that climbs out with ..
        // gives 400, as does a missing Destination.
        assertEquals(403, owner.send("COPY", "/internal/a.txt", null, dest.replace("internal/", "")).status);
        assertEquals(400, owner.send("COPY", "/internal/a.txt", null, dest + "../../etc").status);
        assertEquals(400, owner.send("COPY", "/internal/a.txt", null).status);
    }

    // A lock blocks writes and other locks until its token is sent, it is unlocked or it expires.
    @Test
    public void lockBlocksWritesUntilTokenOrUnlockOrExpiry() throws Exception {
        file("a.txt", "A");
        start();
        // Timeout: Second-600 keeps this lock well past the end of the test's first part.
        String token = lock("/internal/a.txt", "exclusive", "Timeout: Second-600");
        assertEquals(423, owner.send("PUT", "/internal/a.txt", "B").status);
        assertEquals(423, owner.send("LOCK", "/internal/a.txt", String.format(LOCK_BODY, "exclusive")).status);
        // The token in If lets its holder write through the lock.
        assertEquals(201, owner.send("PUT", "/internal/a.txt", "B", "If: (<" + token + ">)").status);
        assertEquals(204, owner.send("UNLOCK", "/internal/a.txt", null, "Lock-Token: <" + token + ">").status);
        assertEquals(201, owner.send("PUT", "/internal/a.txt", "C").status);

        // One-second lock; sleeping 1100 ms lets it run out, so the later PUT succeeds without a
        // token or an UNLOCK.
        lock("/internal/a.txt", "exclusive", "Timeout: Second-1");
        assertEquals(423, owner.send("DELETE", "/internal/a.txt", null).status);
        Thread.sleep(1100);
        assertEquals(201, owner.send("PUT", "/internal/a.txt", "D").status);
    }

    // Lock refresh, timeouts, shared locks, collection locks and lock-null resources
    @Test
    public void lockRefreshSharingAndScope() throws Exception {
        file("a.txt", "A");
        file("dir/x.txt", "X");
        start();
        String token = lock("/internal/a.txt", "shared", "Timeout: Second-1");
        // Two shared locks on one resource may coexist; the second uses the server's default
        // timeout.
        String other = lock("/internal/a.txt", "shared");
        // A refresh is a LOCK with no body and a held token in If; Infinite is answered as
        // Second-604800, and the reply lists both shared tokens.
        Response refresh = owner.send("LOCK", "/internal/a.txt", null, "If: (<" + token + ">)",
                "Timeout: Infinite");
        assertEquals(200, refresh.status);
        assertTrue(refresh.body.contains("<D:timeout>Second-604800</D:timeout>"));
        assertTrue(refresh.body.contains(token) && refresh.body.contains(other));
        // A refresh naming a token that is not held gives 412.
        assertEquals(412, owner.send("LOCK", "/internal/a.txt", null, "If: (<opaquelocktoken:x>)").status);
        // The sleep passes the first lock's original one-second timeout, and the 423s that follow
        // show a lock still holds.
        Thread.sleep(1100);
        assertEquals(423, owner.send("PUT", "/internal/a.txt", "B").status);
        assertEquals(423, owner.send("LOCK", "/internal/a.txt", String.format(LOCK_BODY, "exclusive")).status);

        // A lock on the folder covers the file inside it: writes and even a shared lock on the
        // child are refused until the folder's token is sent.
        String dirToken = lock("/internal/dir", "exclusive");
        assertEquals(423, owner.send("PUT", "/internal/dir/x.txt", "Y").status);
        assertEquals(423, owner.send("LOCK", "/internal/dir/x.txt", String.format(LOCK_BODY, "shared")).status);
        assertEquals(201, owner.send("PUT", "/internal/dir/x.txt", "Y", "If: (<" + dirToken + ">)").status);

        // Locking a missing file with Depth: 0 creates a lock-null resource: no file on disk, but
        // PROPFIND lists it and writes need its token.
        String nullToken = lock("/internal/new.txt", "exclusive", "Depth: 0");
        assertFalse(new File(storage, "new.txt").exists());
        Response listing = owner.send("PROPFIND", "/internal", null, "Depth: 1");
        assertTrue(listing.body.contains("<D:href>/internal/new.txt</D:href>"));
        assertEquals(423, owner.send("PUT", "/internal/new.txt", "N").status);
        assertEquals(201, owner.send("PUT", "/internal/new.txt", "N", "If: (<" + nullToken + ">)").status);
        listing = owner.send("PROPFIND", "/internal", null, "Depth: 1");
        // A limit of -1 keeps trailing pieces, so this counts occurrences exactly: after the PUT
        // the name is listed once, not once for the file and once for the lock.
        assertEquals(1, listing.body.split("<D:href>/internal/new.txt</D:href>", -1).length - 1);
        // A lock under a missing parent folder gives 409.
        assertEquals(409, owner.send("LOCK", "/internal/no/new.txt", String.format(LOCK_BODY, "shared")).status);
    }

    // PROPPATCH answers a multistatus, or 400 for a malformed body.
    @Test
    public void propPatchAnswersMultiStatusOr400() throws Exception {
        file("a.txt", "A");
        start();
        Response r = owner.send("PROPPATCH", "/internal/a.txt", "<?xml version=\"1.0\"?><D:propertyupdate "
                + "xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\"><D:set><D:prop><Z:Win32LastModifiedTime>x"
                + "</Z:Win32LastModifiedTime></D:prop></D:set></D:propertyupdate>");
        assertEquals(207, r.status);
        // The dead property is echoed empty under a generated prefix with a 200 status.
        assertTrue(r.body.contains("<ns0:Win32LastModifiedTime/></D:prop><D:status>HTTP/1.1 200 OK</D:status>"));
        Response bad = owner.send("PROPPATCH", "/internal/a.txt", "<D:propertyupdate");
        assertEquals(400, bad.status);
        // A malformed body gives a plain 400 with no multistatus.
        assertFalse(bad.body.contains("multistatus"));
    }

    // A guest sees only the guest folder and writes only when file update is allowed.
    @Test
    public void guestSeesGuestFolderAndWritesOnlyWhenAllowed() throws Exception {
        file("secret.txt", "S");
        file("guest/shared.txt", "G");
        // Guest access is enabled before start, and guestFileUpdate is left unset.
        DeviceHelper.prefs().edit().putBoolean("guestEnabled", true).putString("guestPassword", "guestpw").commit();
        start();
        DavClient guest = new DavClient(port, "guest", "guestpw");
        // For a guest, /internal maps to the guest folder, so guest/shared.txt appears as
        // /internal/shared.txt and secret.txt stays out of the listing.
        Response r = guest.send("PROPFIND", "/internal", null, "Depth: 1");
        assertEquals(207, r.status);
        assertTrue(r.body.contains("<D:href>/internal/shared.txt</D:href>"));
        assertFalse(r.body.contains("secret"));
        assertEquals("G", guest.send("GET", "/internal/shared.txt", null).body);
        assertEquals(403, guest.send("PUT", "/internal/up.txt", "U").status);
        assertEquals(403, guest.send("DELETE", "/internal/shared.txt", null).status);

        // Sharing is stopped and started again so the server reads guestFileUpdate; the same
        // client is reused and repeats the Digest exchange if challenged.
        DeviceHelper.tearDown();
        DeviceHelper.prefs().edit().putBoolean("guestFileUpdate", true).commit();
        start();
        assertEquals(201, guest.send("PUT", "/internal/up.txt", "U").status);
        assertEquals("U", read(new File(storage, "guest/up.txt")));
    }

    // Digest validation: forged nonces and responses, unknown users and disabled roles fail.
    @Test
    public void digestRejectsBadCredentials() throws Exception {
        start();
        // This first request leaves a valid nonce in owner.nonce for the headers built below.
        assertEquals(207, owner.send("PROPFIND", "/", null, "Depth: 0").status);
        String good = owner.authorization("PROPFIND", "/", owner.nonce);
        assertNotNull(good);
        // Each entry changes one thing: the first nonce character, the first response character,
        // qop after signing, the guest role (not enabled in this test), an unknown user, and a
        // non-Digest scheme.
        String[] bad = {
            owner.authorization("PROPFIND", "/", "0" + owner.nonce.substring(1)),
            good.replaceFirst("response=\"\\w", "response=\"x"),
            owner.authorization("PROPFIND", "/", owner.nonce).replace("qop=auth", "qop=auth-int"),
            new DavClient(port, "guest", "").authorization("PROPFIND", "/", owner.nonce),
            new DavClient(port, "admin", "ownerpw").authorization("PROPFIND", "/", owner.nonce),
            "Basic b3duZXI6b3duZXJwdw==" };
        for (String authorization : bad) {
            // The client has a null user, so send never retries and the 401 is the server's final
            // answer to the given header.
            Response r = new DavClient(port, null, null).send("PROPFIND", "/", null, "Depth: 0",
                    "Authorization: " + authorization);
            assertEquals(authorization, 401, r.status);
        }
        // A correctly signed header with a higher count is still accepted after the failures.
        assertEquals(207, new DavClient(port, null, null).send("PROPFIND", "/", null, "Depth: 0",
                "Authorization: " + owner.authorization("PROPFIND", "/", owner.nonce)).status);
    }
}
