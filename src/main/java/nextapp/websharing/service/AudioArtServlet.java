/*
 * Serves album art through the authenticated servlet base. It gets the session's host and media
 * index, asks the audio manager for the art stream for the requested id, and pipes either that
 * stream or a placeholder into the response.
 */
package nextapp.websharing.service;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.util.CacheUtil;
import nextapp.websharing.util.IOUtil;
import nextapp.websharing.util.ImageUtil;

/**
 * Sends the art of the album chosen by the "id" parameter as a JPEG. Art is known only for albums
 * this host has already listed; otherwise a white PNG placeholder is sent, uncached.
 */
public class AudioArtServlet extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();
        MediaIndex mediaIndex = getMediaIndex(conn, host);
        // A missing or non-numeric id throws NumberFormatException before any lookup is made.
        int id = Integer.parseInt(request.getParameter("id"));

        InputStream in = audioManager.getAlbumArt(mediaIndex, id);
        if (in == null) {
            response.setContentType("image/png");
            in = ImageUtil.getWhitePng();
        } else {
            // Cache headers are set only on real art, so a browser may keep a JPEG but asks again
            // for an album that got the placeholder.
            CacheUtil.setCacheEnableHeaders(response);
            response.setContentType("image/jpeg");
        }
        IOUtil.pipe(in, response.getOutputStream());
    }

    @Override
    public int getPermissions() {
        return 513;
    }
}
