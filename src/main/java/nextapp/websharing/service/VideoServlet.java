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
        Host h = getHost(conn);
        VideoManager gm = h.getVideoManager();
    
        // Integer.parseInt throws NumberFormatException when the id parameter is absent or not a
        // decimal integer.
        int id = Integer.parseInt(request.getParameter("id"));
        
        File file = new File(gm.getVideoFileName(getMediaIndex(conn, h), id));
        
        // The same id looks up the video record, whose content type goes to sendFile with the
        // file.
        Video g = gm.getVideo(getMediaIndex(conn, h), id);
        FileProvider.sendFile(response, file, g.getContentType(), false);
    }

    @Override
    public int getPermissions() {
        return 2049;
    }
}
