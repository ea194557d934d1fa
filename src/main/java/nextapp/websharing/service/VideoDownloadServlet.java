/*
 * Sends stored videos as downloads for a GET with a comma-separated "videos" parameter: the host's
 * VideoManager maps each id to a file, one file is sent directly and several are streamed as
 * "Videos.zip" through ZipProvider with its access check off.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.VideoManager;

public class VideoDownloadServlet extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	Map parameterMap = request.getParameterMap();
    	// Without a "videos" parameter the response gets no body.
    	if (parameterMap.containsKey("videos")) {
    		sendVideos(request, response);
    	}
    }

	@Override
	public int getPermissions() {
		return 2049;
	}

    private void sendVideos(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Connection conn = new Connection(request);
		Host host = getHost(conn);
		VideoManager videoManager = host.getVideoManager();
		MediaIndex mediaIndex = getMediaIndex(conn, host);
		
		String[] ids = request.getParameter("videos").split(",");
		// Every id is resolved before sending, so one non-integer id makes parseInt throw before
		// anything is written.
		File[] files = new File[ids.length];
		for (int i = 0; i < ids.length; i++) {
			files[i] = new File(videoManager.getVideoFileName(mediaIndex, Integer.parseInt(ids[i])));
		}
		
		if (files.length == 1) {
			FileProvider.sendFile(response, files[0], null, true);
		} else {
			ZipProvider.sendFiles(response, host, "Videos.zip", files, false);
		}
	}
}
