/*
 * Serves one audio track. It parses the numeric id parameter and asks the host's AudioManager for
 * that track's file name under the connection's media index. It then streams the file through
 * FileProvider with no content type given.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Host;

public class AudioServlet
extends AuthenticatedServlet {

    @Override
    protected void service(HttpServletRequest request,
                          HttpServletResponse response)
    throws ServletException, IOException {
        
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        AudioManager am = host.getAudioManager();
    
        // A missing or non-numeric id makes parseInt throw NumberFormatException before any file
        // lookup.
        int id = Integer.parseInt(request.getParameter("id"));
        
        File file = new File(am.getTrackFileName(getMediaIndex(conn, host), id));
        FileProvider.sendFile(response, file, null, false);
    }

    @Override
    public int getPermissions() {
        return 513;
    }
}
