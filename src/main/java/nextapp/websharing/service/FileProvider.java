/*
 * Writes a file into an HTTP response: it sets a content type, a Content-Length taken from the
 * file size and, when asked, an attachment header, then pipes the file's bytes.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.IOUtil;

/**
 * Sends one file as a response, inline or as an attachment.
 */
public class FileProvider {

    /**
     * @param contentType the content type, or null to derive it from the file name
     */
    public static void sendFile(HttpServletResponse response, File file, String contentType, boolean attachment)
    throws IOException {
        // A missing path and a directory both get 404 before any header is set.
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A null contentType falls back to a lookup by file name, so "song.mp3" is typed from its
        // extension.
        response.setContentType(contentType == null ? ContentTypes.getContentType(file.getName()) : contentType);
        response.setHeader("Content-Length", Long.toString(file.length()));
        if (attachment) {
            // The file name is placed between the quotes as it is.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        }
        IOUtil.pipe(new FileInputStream(file), response.getOutputStream());
    }
}
