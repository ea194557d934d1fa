/*
 * Runs an embedded Jetty web server. start binds a server to the configured address and port and
 * routes every request through PrimaryHandler, which holds a partial wake lock while the request
 * runs. Below that it registers service servlets under /service, a web asset handler at /, and,
 * when configuration enables it, a WebDAV handler also at /. stop shuts the server down and
 * releases the lock. The server and wakeLock fields are shared by start, stop and the request
 * handler, so start must run before stop.
 */
package nextapp.websharing;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.hostimpl.HostFactoryImpl;
import nextapp.websharing.service.AudioArtServlet;
import nextapp.websharing.service.AudioDownloadServlet;
import nextapp.websharing.service.AudioStreamServlet;
import nextapp.websharing.service.DownloadServlet;
import nextapp.websharing.service.FileServlet;
import nextapp.websharing.service.FileStreamServlet;
import nextapp.websharing.service.ImageDownloadServlet;
import nextapp.websharing.service.ImageServlet;
import nextapp.websharing.service.ServiceServlet;
import nextapp.websharing.service.UploadServlet;
import nextapp.websharing.service.VideoDownloadServlet;
import nextapp.websharing.service.VideoStreamServlet;
import nextapp.websharing.service.VideoThumbServlet;
import nextapp.websharing.webdav.WebDavHandler;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.HandlerWrapper;
import org.mortbay.jetty.servlet.ServletHolder;

public class HttpServer {

    private Context androidContext;
    private PowerManager powerManager;
    private Server server;
    
    /**
     * Created anew by each start. Reference counting lets concurrent requests each acquire and
     * release without ending one another's hold.
     */
    private PowerManager.WakeLock wakeLock;
    
    public HttpServer(Context context) {
        super();
        androidContext = context;
        powerManager = (PowerManager) androidContext.getSystemService(Context.POWER_SERVICE);
    }
    
    public boolean start(Configuration configuration) {
        // lite is always false here, so whether WebDAV is registered depends only on
        // configuration.isWebDavEnabled().
        boolean lite = false;
        server = new Server();

        // A partial wake lock keeps the CPU running while the screen is off. It is tagged with
        // this class name.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HttpServer.class.getName());
        wakeLock.setReferenceCounted(true);
        
        SocketConnector socketConnector = new SocketConnector();
        socketConnector.setHost(configuration.getIpAddress());
        socketConnector.setPort(configuration.getPort());
        // Connections idle for 10000 ms (10 s) are closed by the connector.
        socketConnector.setMaxIdleTime(10000);

        server.setConnectors(new Connector[] {socketConnector});

        // Handler chain: Server, then PrimaryHandler (wake lock), then ContextHandlerCollection,
        // then the individual contexts. Wrapping at the top means every context's work runs under
        // the lock.
        PrimaryHandler primaryHandler = new PrimaryHandler();
        server.setHandler(primaryHandler);
        
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        primaryHandler.setHandler(contexts);
        
        // One HostFactory is shared by the servlets and the WebDAV handler, both built from the
        // same configuration.
        HostFactory hostFactory = new HostFactoryImpl(androidContext, configuration);

        // Service servlets
        org.mortbay.jetty.servlet.Context serviceContext = new org.mortbay.jetty.servlet.Context(contexts, "/service",
                org.mortbay.jetty.servlet.Context.SESSIONS);
        // The attribute is keyed by the HostFactory class name, so code in this context can fetch
        // the shared factory by that key.
        serviceContext.setAttribute(HostFactory.class.getName(), hostFactory);
        serviceContext.addServlet(new ServletHolder(AudioArtServlet.class), "/audioart");
        serviceContext.addServlet(new ServletHolder(AudioDownloadServlet.class), "/audiodownload");
        serviceContext.addServlet(new ServletHolder(AudioStreamServlet.class), "/audio");
        serviceContext.addServlet(new ServletHolder(DownloadServlet.class), "/download");
        serviceContext.addServlet(new ServletHolder(FileServlet.class), "/file");
        serviceContext.addServlet(new ServletHolder(FileStreamServlet.class), "/stream");
        serviceContext.addServlet(new ServletHolder(ImageDownloadServlet.class), "/imagedownload");
        serviceContext.addServlet(new ServletHolder(ImageServlet.class), "/image");
        // In servlet mapping, "/" is the context's default servlet, so any /service path not
        // matched above, for example /service/list, goes to ServiceServlet.
        serviceContext.addServlet(new ServletHolder(ServiceServlet.class), "/");
        serviceContext.addServlet(new ServletHolder(UploadServlet.class), "/upload");
        serviceContext.addServlet(new ServletHolder(VideoDownloadServlet.class), "/videodownload");
        serviceContext.addServlet(new ServletHolder(VideoStreamServlet.class), "/video");
        serviceContext.addServlet(new ServletHolder(VideoThumbServlet.class), "/videothumb");

        // Web assets
        org.mortbay.jetty.servlet.Context webAssetContext = new org.mortbay.jetty.servlet.Context(contexts, "/",
                org.mortbay.jetty.servlet.Context.SESSIONS);
        // Static web content is served from the app's bundled assets through the AssetManager.
        WebAssetHandler webAssetHandler = new WebAssetHandler(androidContext.getAssets());
        webAssetContext.setHandler(webAssetHandler);

        // WebDav handler
        if (!lite) {
            if (configuration.isWebDavEnabled()) {
                // This context is registered at the same "/" path as the asset context, inside the
                // same handler collection.
                org.mortbay.jetty.servlet.Context webDavContext = new org.mortbay.jetty.servlet.Context(contexts, "/",
                        org.mortbay.jetty.servlet.Context.SESSIONS);
                WebDavHandler webDavHandler = new WebDavHandler(hostFactory, configuration);
                webDavContext.setHandler(webDavHandler);
            }
        }
        
        boolean success;
        try {
            // Any startup failure, such as the port already being in use, is logged, and start
            // returns false.
            server.start();
            success = true;
        } catch (Exception e) {
            Log.e("WebSharing", "Failed to start server.", e);
            success = false;
        }
        
        return success;
    }
    
    public void stop() {
        if (server != null) {
            try {
                // Times the shutdown so the log shows how long server.stop() took in milliseconds.
                long t = System.currentTimeMillis();
                server.stop();
                Log.d("WebSharing", "ServletContainer stopped in: " + (System.currentTimeMillis() - t) + "ms");
                // The fields are cleared only after server.stop() returns. If it throws, they stay
                // set and a later stop tries again.
                server = null;
                // Turning reference counting off makes this single release drop the lock
                // completely, however many acquires are outstanding.
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                Log.e("WebSharing", "Failed to stop server.", e);
            }
        }
    }

    // Holds the wake lock while each request is handled.
    private class PrimaryHandler extends HandlerWrapper {
        
        /**
         * Acquires before delegating and releases in finally, so a handler that throws still gives
         * its count back. The lock is read once, so a stop() that clears the field meanwhile does
         * not leave the finally without a lock.
         */
        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse httpResponse, int dispatch) throws IOException, ServletException {
            final PowerManager.WakeLock lock = wakeLock;
            try {
                synchronized (lock) {
                    lock.acquire();
                }
                
                // Delegates to the ContextHandlerCollection, which dispatches to the contexts
                // registered in start.
                super.handle(target, request, httpResponse, dispatch);
                
            } finally {
                synchronized (lock) {
                    lock.release();
                }
            }
        }
    }

}
