/*
 * Sends stored images as downloads: image ids get the single file or a zip of them, and folder ids
 * get a zip of each folder's images. doGet picks the path from whichever parameter is present.
 * Both paths resolve the host and media index from a Connection on the request, then ask the
 * ImageManager for file names. Zips go through ZipProvider with its access check turned off.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.Image;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;

public class ImageDownloadServlet extends AuthenticatedServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
    	Map parameterMap = request.getParameterMap();
    	// When both parameters are sent, "images" wins; with neither, nothing is written to the
    	// response.
    	if (parameterMap.containsKey("images")) {
    		sendImages(request, response);
    	} else if (parameterMap.containsKey("folders")) {
    		sendFolders(request, response);
    	}
    }

	@Override
	public int getPermissions() {
		return 1025;
	}

    private void sendFolders(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		Connection conn = new Connection(request);
		Host host = getHost(conn);
		ImageManager imageManager = host.getImageManager();
		// Ids are comma-separated; a non-numeric entry, or an empty parameter, makes parseInt
		// throw NumberFormatException.
		String[] folderIds = request.getParameter("folders").split(",");
		MediaIndex mediaIndex = getMediaIndex(conn, host);
		String downloadName = "Photos.zip";
		// One folder names the zip after itself; several keep "Photos.zip".
		if (folderIds.length == 1) {
			downloadName = imageManager.getImageFolderName(mediaIndex, Integer.parseInt(folderIds[0])) + ".zip";
		}
		
		ZipProvider zp = new ZipProvider(host, response, downloadName, false);
		for (int i = 0; i < folderIds.length; i++) {
			String folderName;
			// A single folder's images sit at the zip root, while with several each folder becomes
			// a subdirectory, so same-named images in different folders stay apart.
			if (folderIds.length == 1) {
				folderName = "";
			} else {
				folderName = imageManager.getImageFolderName(mediaIndex, Integer.parseInt(folderIds[i]));
			}
			ImageQuery query = ImageQuery.forFolderId(Integer.parseInt(folderIds[i]));
			QueryResult<Image> qr = imageManager.getImages(mediaIndex, 0, 1000, query);
			Image[] images = qr.getValues();
			for (Image image : images) {
				File file = new File(imageManager.getImageFileName(mediaIndex, image.getId()));
				zp.writeFile(folderName, file);
			}
		}
		// close must follow the last write; it finishes the archive, adding a note entry if no
		// image file was found.
		zp.close();
    }

    private void sendImages(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		Connection conn = new Connection(request);
		Host host = getHost(conn);
		ImageManager imageManager = host.getImageManager();
		String[] ids = request.getParameter("images").split(",");
		MediaIndex mediaIndex = getMediaIndex(conn, host);
		
		File[] files = new File[ids.length];
		for (int i = 0; i < ids.length; i++) {
			files[i] = new File(imageManager.getImageFileName(mediaIndex, Integer.parseInt(ids[i])));
		}
		
		// One id is sent as the bare file; two or more, e.g. images=4,7, are zipped as Photos.zip.
		if (files.length == 1) {
			FileProvider.sendFile(response, files[0], null, true);
		} else {
			ZipProvider.sendFiles(response, host, "Photos.zip", files, false);
		}
	}
}
