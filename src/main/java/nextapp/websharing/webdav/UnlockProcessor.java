/*
 * Handles WebDAV UNLOCK by removing every token named in the Lock-Token header from the locks held
 * on the exact request path, using the resourceLocks, collectionLocks and lockNullResources tables
 * shared through WebDavProcessor. A lock whose token list becomes empty is dropped together with
 * the path's lock-null marker. The reply is 204 whether or not any token matched.
 */
package nextapp.websharing.webdav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

public class UnlockProcessor extends WebDavProcessor {

    public UnlockProcessor(Configuration configuration) {
        super(configuration);
    }

    protected int getAuthenticationMode() {
        return AUTHENTICATION_MODE_REQUIRE;
    }

    protected boolean isValidPath(Host host, HttpServletRequest request) {
        Path path = getPath(request);
        return StorageModel.isInFileCatalog(host, path);
    }

    protected boolean process(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Path path = getPath(request);
        
        if (isReadOnly(host, path)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (isLocked(request, path)) {
            response.sendError(SC_LOCKED);
        } else {

            // A missing header is treated as an empty string so the containment tests below run
            // without null checks.
            String lockTokenHeader = request.getHeader("Lock-Token");
            if (lockTokenHeader == null) {
                lockTokenHeader = "";
            }

            //check the lock...
            LockInfo resourceLock = resourceLocks.get(path);
            
            if (resourceLock != null) {
                List<String> removedTokens = new ArrayList<String>();
                for (String token: resourceLock.tokens) {
                    // Tokens are matched by substring search, so a header that wraps the token in
                    // angle brackets still matches the bare token.
                    if (lockTokenHeader.indexOf(token) != -1) {
                        removedTokens.add(token);
                    }
                }
                resourceLock.tokens.removeAll(removedTokens);
                if (resourceLock.tokens.isEmpty()) {
                    resourceLocks.remove(path);
                    lockNullResources.remove(path);
                }
            }

            // Emptied collection locks are gathered here and removed after the loop, since
            // removing them from collectionLocks inside the for-each loop could throw
            // ConcurrentModificationException.
            List<LockInfo> removedCollectionLocks = new ArrayList<LockInfo>();
            synchronized (collectionLocks) {
                for (LockInfo collectionLock: collectionLocks) {
                    if (path.equals(collectionLock.path)) {

                        List<String> removedTokens = new ArrayList<String>();
                        // Unlike the resource lock above, at most one token per collection lock is
                        // removed, because of the break.
                        for (String token: collectionLock.tokens) {
                            if (lockTokenHeader.indexOf(token) != -1) {
                                removedTokens.add(token);
                                break;
                            }
                        }

                        collectionLock.tokens.removeAll(removedTokens);
                        if (collectionLock.tokens.isEmpty()) {
                            removedCollectionLocks.add(collectionLock);
                            lockNullResources.remove(path);
                        }
                    }
                }
            }

            collectionLocks.removeAll(removedCollectionLocks);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        return true;
    }
}
