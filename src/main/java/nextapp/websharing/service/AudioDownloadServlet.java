/*
 * Sends audio from the request's media index as downloads: the "tracks" parameter gives a
 * comma-separated list of track ids, and the "albums" parameter gives one of album ids. A single
 * track goes out as a plain file, while several tracks or any albums are packed into a zip. Both
 * paths first resolve the Host and MediaIndex from the request, then look up each track's file
 * through the AudioManager.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;

public class AudioDownloadServlet
extends AuthenticatedServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Map parameterMap = request.getParameterMap();
        
        // When both parameters are present, only "tracks" is served; with neither, nothing is
        // written to the response.
        if (parameterMap.containsKey("tracks")) {
            sendTracks(request, response);
        } else if (parameterMap.containsKey("albums")) {
            sendAlbums(request, response);
        }
    }

    /**
     * @see nextapp.websharing.host.Permissions#getPermissions()
     */
    public int getPermissions() {
        // Because 513 has the 4 bit clear, getHost does not create a session or Host, so the
        // request must already carry a session that holds one.
        return 513;
    }
    
    private void sendAlbums(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();

        // Each id is later parsed with Integer.parseInt, so an entry such as "12a", or the empty
        // one from "3,,7", throws NumberFormatException.
        String[] albumIds = request.getParameter("albums").split(",");
        
        MediaIndex mediaIndex = getMediaIndex(conn, host);
        
        String downloadName = "Albums.zip";
        if (albumIds.length == 1) {
            // If a single album was selected, use its name as a prefix to the zip name.
            AudioAlbum album = audioManager.getAlbum(mediaIndex, Integer.parseInt(albumIds[0]));
            downloadName = album.getName() + ".zip";
        }
        
        ZipProvider zp = new ZipProvider(host, response, downloadName, false);
        for (int i = 0; i < albumIds.length; i++) {
            // If multiple albums are to be sent, store each of them in their own subfolder.
            // If just one album was selected, do not create a folder; tracks will be added
            // to the root of the zip file.
            String folderName;
            // For "albums=3,7" each album's tracks go under a folder named after album 3 or album
            // 7; for "albums=3" the folder name is empty and the zip itself takes the album's
            // name.
            if (albumIds.length == 1) {
                folderName = "";
            } else {
                folderName = audioManager.getAlbum(mediaIndex, Integer.parseInt(albumIds[i])).getName();
            }
            AudioQuery query = AudioQuery.forAlbum(Integer.parseInt(albumIds[i]));
            AudioTrack[] audioTracks = audioManager.getTracks(mediaIndex, 0, 1000, query).getValues();
            for (AudioTrack track: audioTracks) {
                File file = new File(audioManager.getTrackFileName(mediaIndex, track.getId()));
                zp.writeFile(folderName, file);
            }
        }
        // Closing the provider ends the zip only after every album's tracks have been written.
        zp.close();
    }
    
    private void sendTracks(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        Connection conn = new Connection(request);
        Host host = getHost(conn);
        AudioManager audioManager = host.getAudioManager();
        MediaIndex mediaIndex = getMediaIndex(conn, host);
        String[] ids = request.getParameter("tracks").split(",");
        File[] files = new File[ids.length];
        for (int i = 0; i < ids.length; i++) {
            files[i] = new File(audioManager.getTrackFileName(mediaIndex, Integer.parseInt(ids[i])));
        }
        
        // For "tracks=5" the file is sent as it is; for "tracks=5,9" both files go into
        // Tracks.zip.
        if (files.length == 1) {
            FileProvider.sendFile(response, files[0], null, true);
        } else {
            ZipProvider.sendFiles(response, host, "Tracks.zip", files, false);
        }
    }
}
