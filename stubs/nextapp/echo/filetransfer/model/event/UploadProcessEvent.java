/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.model.event;

import java.util.EventObject;

import nextapp.echo.filetransfer.model.UploadProcess;

/**
 * An event of an upload process.
 */
public class UploadProcessEvent 
extends EventObject {

    public UploadProcessEvent(UploadProcess source) {
        super(source);
    }
}
