/*
 * Serves one video file. It parses the id parameter and resolves both the file name and the Video
 * record from the host's VideoManager under the connection's media index. It then streams the file
 * through FileProvider with the video's content type.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;

public class VideoServlet
extends AuthenticatedServlet {

    @Override
    protected void service(HttpServletRequest request,
                          HttpServletResponse response)
    throws ServletException, IOException {
        
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        VideoManager videoManager = host.getVideoManager();
    
        // parseInt throws NumberFormatException when id is absent or not numeric.
        int id = Integer.parseInt(request.getParameter("id"));
        
        File file = new File(videoManager.getVideoFileName(getMediaIndex(conn, host), id));
        
        Video video = videoManager.getVideo(getMediaIndex(conn, host), id);
        FileProvider.sendFile(response, file, video.getContentType(), false);
    }

    @Override
    public int getPermissions() {
        return 2049;
    }
}
