/*
 * Resolves the "id" parameter to a video file and its content type and returns both as StreamData
 * from the process hook of AbstractStreamServlet.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;

public class VideoStreamServlet extends AbstractStreamServlet {

	@Override
	protected StreamData process(Host host, Connection conn) throws IOException, ServletException {
		VideoManager videoManager = host.getVideoManager();
		MediaIndex mediaIndex = getMediaIndex(conn, host);
		int id = Integer.parseInt(conn.getRequest().getParameter("id"));
        File file = new File(videoManager.getVideoFileName(mediaIndex, id));
        
        Video video = videoManager.getVideo(mediaIndex, id);
        // When getVideo finds no record, the content type is left null instead of failing.
        String contentType = video == null ? null : video.getContentType();
        
        return new StreamData(contentType, file);
	}

	@Override
	public int getPermissions() {
		return 2049;
	}
}
