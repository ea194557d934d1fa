/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.model;

import java.io.File;

/**
 * One file of an upload process. Status 0 is in progress, 1 complete, 3 I/O error, 4 oversize.
 */
public class Upload {

    int status = 0;
    String fileName;
    File file;
    long size;

    /**
     * @return the received file, or null until the upload is complete
     */
    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public int getStatus() {
        return status;
    }
}
