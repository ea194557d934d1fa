/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.model.event;

import java.util.EventListener;

public interface UploadProcessListener 
extends EventListener {

    public void uploadCancel(UploadProcessEvent e);
    public void uploadComplete(UploadProcessEvent e);
    public void uploadProgress(UploadProcessEvent e);
    public void uploadStart(UploadProcessEvent e);
}
