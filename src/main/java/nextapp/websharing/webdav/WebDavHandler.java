/*
 * A Jetty handler that routes each WebDAV request to a processor chosen by HTTP method name. It
 * checks that the processor accepts the path, runs digest authentication unless the processor
 * needs none, and then lets the processor write the response. A fresh Host is made per request,
 * and auth stores the authenticated user on both the Jetty request and the host's UserState. The
 * request is marked handled only when a processor handled it or an authentication challenge was
 * sent, so other handlers can still serve the rest.
 */
package nextapp.websharing.webdav;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.UserState;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * The lint suppression covers the toUpperCase call without a locale in handle.
 */
@SuppressLint("DefaultLocale")
public class WebDavHandler extends AbstractHandler {
    /**
     * Static and reassigned by each constructor call; both auth and handle use it.
     */
    protected static DigestAuthenticator digestAuthenticator;
    private HostFactory hostFactory;
    private final Map<String, WebDavProcessor> methodProcessors;

    public WebDavHandler(HostFactory hostFactory, Configuration configuration) {
        this.hostFactory = hostFactory;
        digestAuthenticator = new DigestAuthenticator(configuration);

        // HEAD, GET and POST share one processor class but each gets its own instance, and the map
        // is made unmodifiable once it is filled.
        Map<String, WebDavProcessor> processors = new HashMap<String, WebDavProcessor>();
        processors.put("PROPFIND", new PropFindProcessor(configuration));
        processors.put("PROPPATCH", new PropPatchProcessor(configuration));
        processors.put("OPTIONS", new OptionsProcessor(configuration));
        processors.put("HEAD", new GetProcessor(configuration));
        processors.put("GET", new GetProcessor(configuration));
        processors.put("POST", new GetProcessor(configuration));
        processors.put("PUT", new PutProcessor(configuration));
        processors.put("MKCOL", new MkColProcessor(configuration));
        processors.put("DELETE", new DeleteProcessor(configuration));
        processors.put("COPY", new CopyProcessor(configuration));
        processors.put("MOVE", new MoveProcessor(configuration));
        processors.put("LOCK", new LockProcessor(configuration));
        processors.put("UNLOCK", new UnlockProcessor(configuration));

        methodProcessors = Collections.unmodifiableMap(processors);
    }

    protected final boolean auth(Host host, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The servlet request may be a wrapper, in which case the underlying Jetty Request is
        // fetched from the current connection so that the auth type and principal can be set on
        // it.
        Request baseRequest;
        if (request instanceof Request) {
            baseRequest = (Request) request;
        } else {
            baseRequest = HttpConnection.getCurrentConnection().getRequest();
        }

        boolean result;
        Principal user = digestAuthenticator.authenticate(request, response);
        if (user == null) {
            Log.i("WebSharing", "WebDAV Authentication Failure: " + request.getRemoteAddr());
            result = false;
        } else {
            baseRequest.setAuthType("DIGEST");
            baseRequest.setUserPrincipal(user);
            UserState userState = host.getUserState();
            userState.setAuthenticated(true);
            // Owner status is granted only to the user name "owner".
            userState.setOwner("owner".equals(user.getName()));
            Log.i("WebSharing", "WebDAV Authentication Success: " + request.getRemoteAddr() + ", user: " +
                    user.getName());
            result = true;
        }
        return result;
    }

    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {

        Request baseRequest;
        if (request instanceof Request) {
            baseRequest = (Request) request;
        } else {
            baseRequest = HttpConnection.getCurrentConnection().getRequest();
        }

        // If an earlier handler has already answered the request, this handler does nothing.
        if (baseRequest.isHandled()) {
            return;
        }

        Host host = hostFactory.newHost();
        // Upper-casing lets lowercase method names match; unknown methods get no processor and
        // fall through unhandled.
        WebDavProcessor processor = methodProcessors.get(request.getMethod().toUpperCase());

        boolean handled;
        if (processor == null) {
            handled = false;
        } else if (processor.isValidPath(host, request)) {
            int authMode = processor.getAuthenticationMode();
            if (authMode == WebDavProcessor.AUTHENTICATION_MODE_NONE) {
                handled = processor.process(host, request, response);
            } else {
                if (auth(host, request, response)) {
                    handled = processor.process(host, request, response);
                } else {
                    // A failed authentication sends a digest challenge and counts as handled, so
                    // no later handler answers the request.
                    digestAuthenticator.sendAuthenticationRequest(request, response);
                    handled = true;
                }
            }
        } else {
            handled = false;
        }

        if (handled) {
            baseRequest.setHandled(true);
        }
    }
}
