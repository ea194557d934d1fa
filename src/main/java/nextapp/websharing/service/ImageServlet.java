/*
 * Serves one image, named by the required integer "id" parameter, either as its thumbnail or as
 * the full file, for any HTTP method since service itself is overridden.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.util.CacheUtil;
import nextapp.websharing.util.IOUtil;
import nextapp.websharing.util.ImageUtil;

public class ImageServlet extends AuthenticatedServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
		Connection conn = new Connection(request);
		Host host = getHost(conn);
		ImageManager imageManager = host.getImageManager();
		MediaIndex mediaIndex = getMediaIndex(conn, host);
		int id = Integer.parseInt(request.getParameter("id"));

		// Only the exact value "1" selects the thumbnail; any other value or none sends the full
		// image.
		boolean thumb = "1".equals(request.getParameter("thumb"));

		if (thumb) {
			// Cache headers go out before any body, so they also apply to the placeholder below.
			CacheUtil.setCacheEnableHeaders(response);
			String thumbName = imageManager.getThumbnailFileName(mediaIndex, id);

			// Without a thumbnail file a plain white PNG is sent, so the client still receives an
			// image.
			if (thumbName == null) {
				response.setContentType("image/png");
				IOUtil.pipe(ImageUtil.getWhitePng(), response.getOutputStream());
				return;
			}
			
			File file = new File(thumbName);			
			FileProvider.sendFile(response, file, "image/jpeg",false);
		} else {
			File file = new File(imageManager.getImageFileName(mediaIndex, id));
			FileProvider.sendFile(response, file, null, false);
		}
    }

	@Override
	public int getPermissions() {
		return 1025;
	}
}
