/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.receiver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives the files of one upload request into the upload process with the given id.
 */
public interface UploadProcessor {

    public void processUpload(HttpServletRequest request, String id) 
    throws IOException;
}
