/*
 * Streams the PNG thumbnail of the video with the numeric "id". The video is looked up through the
 * connection's media index and the host's VideoManager, and the response may be cached.
 */
package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.util.CacheUtil;
import nextapp.websharing.util.IOUtil;

/**
 * Sends the thumbnail of the video chosen by the "id" parameter as a PNG.
 */
public class VideoThumbServlet extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        VideoManager videoManager = host.getVideoManager();
        MediaIndex mediaIndex = getMediaIndex(conn, host);
        // A missing or non-numeric id throws NumberFormatException before any header is set.
        int id = Integer.parseInt(request.getParameter("id"));

        CacheUtil.setCacheEnableHeaders(response);
        response.setContentType("image/png");
        // IOUtil.pipe closes both the thumbnail stream and the response output stream when done.
        IOUtil.pipe(videoManager.getThumbnailStream(mediaIndex, id), response.getOutputStream());
    }

    @Override
    public int getPermissions() {
        return 2049;
    }
}
