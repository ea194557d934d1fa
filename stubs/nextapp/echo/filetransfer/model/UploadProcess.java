/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo.filetransfer.model.event.UploadProcessEvent;
import nextapp.echo.filetransfer.model.event.UploadProcessListener;

/**
 * The uploads received under one id, in creation order, with listeners told of their start,
 * progress and completion.
 */
public class UploadProcess {

    private final List<Upload> uploads = new ArrayList<Upload>();
    private final List<UploadProcessListener> listeners = new ArrayList<UploadProcessListener>();
    private boolean initialized = false;

    public synchronized void addProcessListener(UploadProcessListener l) {
        listeners.add(l);
    }

    public synchronized void removeProcessListener(UploadProcessListener l) {
        listeners.remove(l);
    }

    private UploadProcessListener[] getListeners() {
        synchronized (this) {
            return listeners.toArray(new UploadProcessListener[listeners.size()]);
        }
    }

    /**
     * Completes an upload still in progress with the received file.
     */
    public void complete(Upload upload, File file, long size) {
        synchronized (this) {
            if (upload.status != 0) {
                return;
            }
            upload.file = file;
            upload.size = size;
            upload.status = 1;
        }
        UploadProcessEvent e = new UploadProcessEvent(this);
        for (UploadProcessListener l : getListeners()) {
            l.uploadComplete(e);
        }
    }

    public synchronized void configure(Upload upload, String contentType, String fileName) {
        upload.fileName = fileName;
    }

    public synchronized Upload createUpload() {
        Upload upload = new Upload();
        uploads.add(upload);
        return upload;
    }

    public synchronized Upload[] getUploads() {
        return uploads.toArray(new Upload[uploads.size()]);
    }

    public synchronized void init(long contentLength) {
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public void progress(Upload upload, long bytesRead) {
        UploadProcessEvent e = new UploadProcessEvent(this);
        for (UploadProcessListener l : getListeners()) {
            l.uploadProgress(e);
        }
    }

    /**
     * Sets the status of every upload still in progress.
     */
    public synchronized void setStatus(int status) {
        for (Upload upload : uploads) {
            if (upload.status == 0) {
                upload.status = status;
            }
        }
    }

    public void start(Upload upload) {
        UploadProcessEvent e = new UploadProcessEvent(this);
        for (UploadProcessListener l : getListeners()) {
            l.uploadStart(e);
        }
    }
}
