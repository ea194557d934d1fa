/*
 * Serves files bundled under the app's web/ asset folder for GET and HEAD requests in a Jetty
 * handler chain. A request path maps to web/<path>, and if no asset opens there, index.html under
 * that path is tried, with a redirect to the slash-terminated URL when the request lacked the
 * slash. Other methods, already-handled requests and paths with no asset return without marking
 * the request handled, so later handlers can answer them. Responses carry a Last-Modified time
 * fixed when the handler is built, plus caching headers chosen by content type.
 */
package nextapp.websharing;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.util.CacheUtil;
import nextapp.websharing.util.ContentTypes;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.util.URIUtil;

public class WebAssetHandler extends AbstractHandler {
    private static final String DEFAULT_FILE = "index.html";
    private static final String WEB_ASSET_PATH = "web/";
    private AssetManager assets;
    /**
     * Set once at construction, so every asset reports the same Last-Modified time until the
     * handler is recreated.
     */
    private long lastModified;

    public WebAssetHandler(AssetManager assets) {
        super();
        this.assets = assets;
        lastModified = System.currentTimeMillis();
    }

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException,
            ServletException {
        // Falls back to the current connection's Request when the servlet request is wrapped, so
        // isHandled and setHandled act on Jetty's own request.
        Request baseRequest = request instanceof Request ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
        if (baseRequest.isHandled()) {
            return;
        }
        
        boolean sendContent = true;
        // HEAD gets the same headers as GET but no body.
        if ("GET".equals(request.getMethod())) {
            sendContent = true;
        } else if ("HEAD".equals(request.getMethod())) {
            sendContent = false;
        } else {
            return;
        }

        // For example, target "/css/a.css" maps to "web/css/a.css", and "/" maps to "web/".
        String assetPath = target.startsWith("/") ? (WEB_ASSET_PATH + target.substring(1)) : (WEB_ASSET_PATH + target);
        
        InputStream in = null;
        try {
            // AssetManager.open throws IOException for a missing asset, so "in" stays null and the
            // index.html fallback is tried.
            try {
                in = assets.open(assetPath);
            } catch (IOException ex) {
                // Ignore
            }
            if (in == null) {
                boolean endsWithSlash = assetPath.endsWith("/");
                // For example, "web/docs" becomes "web/docs/index.html", and "web/" becomes
                // "web/index.html".
                assetPath = assetPath + (endsWithSlash ? "" : "/") + DEFAULT_FILE;
                try {
                    in = assets.open(assetPath);
                } catch (IOException ex) {
                    // Ignore
                }
                    
                if (in == null) {
                    // Neither the file nor an index.html exists, so the request is left unhandled
                    // for the next handler.
                    return;
                } else if (!endsWithSlash) {
                    // A directory URL without a trailing slash is redirected, e.g. /docs to
                    // /docs/, so relative links inside index.html resolve. The redirect is the
                    // answer, so the request is marked handled.
                    baseRequest.setHandled(true);
                    response.sendRedirect(URIUtil.addPaths(request.getRequestURI(), "/"));
                    return;
                }
            }
            
            baseRequest.setHandled(true);
            
            String contentType = ContentTypes.getContentType(assetPath);
            // Only text types get a charset, for example "text/html" becomes "text/html;
            // charset=utf-8".
            if (contentType.startsWith("text/")) {
                contentType = contentType + "; charset=utf-8";
            }

            response.setContentType(contentType);
            response.setDateHeader("Last-Modified", lastModified);
            
            // Images are sent with caching enabled; every other type, including HTML, is sent with
            // caching disabled.
            if (contentType.startsWith("image/")) {
                CacheUtil.setCacheEnableHeaders(response);
            } else {
                CacheUtil.setCacheDisableHeaders(response);
            }

            if (sendContent) {
                OutputStream out = response.getOutputStream();
                // Copies the asset in 4096-byte chunks until read returns -1.
                byte[] buf = new byte[4096];
                while (true) {
                    int len = in.read(buf);
                    if (-1 == len) {
                        break;
                    } else {
                        out.write(buf, 0, len);
                    }
                }
                out.close();
            }
        } finally {
            // Closes the asset stream on every exit after it was opened, including the redirect
            // return.
            if (in != null) {
                in.close();
            }
        }
    }
}
