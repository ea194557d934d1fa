/*
 * Streams one audio track, chosen by the "id" parameter within the request's media index, through
 * AbstractStreamServlet, which handles byte ranges. Passing a null content type makes that class
 * derive one from the file name.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;

public class AudioStreamServlet 
extends AbstractStreamServlet {

    /**
     * @see nextapp.websharing.service.AbstractStreamServlet#process(nextapp.websharing.host.Host, nextapp.websharing.service.Connection)
     */
    protected StreamData process(Host host, Connection conn) 
    throws IOException, ServletException {
        AudioManager audioManager = host.getAudioManager();
        MediaIndex mediaIndex = getMediaIndex(conn, host);
        int id = Integer.parseInt(conn.getRequest().getParameter("id"));
        File file = new File(audioManager.getTrackFileName(mediaIndex, id));
        return new StreamData(null, file);        
    }

    public int getPermissions() {
        // This is the same value as the download servlet uses: the 4 bit is clear, so getHost
        // makes no new session or Host.
        return 513;
    }
}
