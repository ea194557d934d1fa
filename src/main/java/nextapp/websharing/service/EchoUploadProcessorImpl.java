/*
 * Receives a multipart upload request and writes each file part to a temporary file in the host's
 * upload cache, reporting results to the UploadProcess registered under the upload id.
 * processUpload builds one Instance per request. The Instance drives a streaming ServletFileUpload
 * and acts as its progress listener, passing byte counts on to the UploadProcess. For each file
 * part a ConnectionMonitorThread watches the copy and tells the Host when data stops arriving. A
 * cancel stops the loop before the next part, and failures set an error status on the process
 * instead of propagating.
 */
package nextapp.websharing.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.model.event.UploadProcessEvent;
import nextapp.echo.filetransfer.model.event.UploadProcessListener;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.echo.filetransfer.receiver.UploadProcessor;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.Uid;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * An <code>UploadProcessor</code> implementation.  If the size of an upload
 * exceeds the value returned by the <code>getFileUploadSizeLimit()</code>
 * method, the upload will be aborted with a size-exceeded status.
 */
public abstract class EchoUploadProcessorImpl
implements UploadProcessor {

    /**
     * Constant to indicate no size limit.
     */
    public static final short NO_SIZE_LIMIT = -1;
    
    /**
     * Minimum gap in milliseconds between progress reports in update, so the UploadProcess hears
     * of progress at most about four times a second.
     */
    private static final int PROGRESS_INTERVAL = 250;  
    
    /**
     * Returns the maximum allowable size of a file upload, in terms of bytes.
     * 
     * @return the maximum allowable size of a file upload
     */
    public long getFileUploadSizeLimit() {
        // Subclasses override this to return a byte count; process passes the limit to setSizeMax
        // only when it differs from NO_SIZE_LIMIT.
        return NO_SIZE_LIMIT;
    }
    
    /**
     * @see nextapp.echo.filetransfer.receiver.UploadProcessor#processUpload
     */
    public void processUpload(HttpServletRequest request, String id) {
        // A fresh Instance per call keeps the current upload, abort flag and progress timer apart
        // between concurrent requests.
        Instance instance = new Instance(request, id);
        instance.process();
    }

    /**
     * @return the location to be used for storing files.
     */
    public abstract File getDiskCacheLocation();

    /**
     * Polls about once a second. Once the first progress has arrived, it calls
     * notifyConnectionTrouble on every poll for as long as more than
     * Host.CONNECTION_TROUBLE_TIMEOUT milliseconds have passed since the last update.
     */
    private static class ConnectionMonitorThread 
    extends Thread {
        
        /**
         * The upload thread sets this flag in a finally block; volatile makes the change visible
         * to the polling loop, which then ends after its current sleep.
         */
        private volatile boolean complete = false;
        /**
         * Zero means no data has arrived yet, so test stays silent until the first progress
         * callback, however slow the start.
         */
        private long lastUpdate = 0;
        
        private Host host;
        
        private ConnectionMonitorThread(Host host) {
            this.host = host;
        }
        
        /**
         * @see java.lang.Thread#run()
         */
        public void run() {
            while (!complete) {
                test();
                try {
                    // An interrupt is ignored; only the complete flag ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) { }
            }
            host.log("File connection monitor thread successfully completed.", null);
        }
        
        /**
         * Synchronized together with update, so the long timestamp is read and written
         * consistently across the two threads.
         */
        private synchronized void test() {
            long time = System.currentTimeMillis() - lastUpdate;
            if (lastUpdate != 0 && time > Host.CONNECTION_TROUBLE_TIMEOUT) {
                host.notifyConnectionTrouble();
            }
        }
        
        private synchronized void update() {
            lastUpdate = System.currentTimeMillis();
        }
    }

    private class Instance 
    implements ProgressListener {

        /**
         * Null until the first file part starts, so update reports no per-upload progress while
         * only form fields have been read.
         */
        private Upload currentUpload;
        
        private UploadProcess uploadProcess = null;
        
        /**
         * Checked only at the top of the part loop, so a part already being copied is finished
         * before a cancel takes effect.
         */
        private boolean aborted = false;
        
        /**
         * Starting at zero lets the first progress callback report at once.
         */
        private long nextProgressTime = 0;

        /**
         * Of these callbacks, only uploadCancel acts.
         */
        private UploadProcessListener uploadProcessListener = new UploadProcessListener() {
            
            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadStart(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadStart(UploadProcessEvent e) {
                // Do nothing.
            }

            public void uploadProgress(UploadProcessEvent e) {
                // Do nothing.
            }

            public void uploadComplete(UploadProcessEvent e) {
                // Do nothing.
            }

            /**
             * @see nextapp.echo.filetransfer.model.event.UploadProcessListener#uploadCancel(nextapp.echo.filetransfer.model.event.UploadProcessEvent)
             */
            public void uploadCancel(UploadProcessEvent e) {
                aborted = true;
            }
        };
        
        private final HttpServletRequest request;
        
        private final String id;
        
        private final Host host;
        
        private final StorageBase storageBase;
        
        private Instance(HttpServletRequest request, String id) {
            super();
            
            this.request = request;
            this.id = id;

            // UploadServlet must have set the thread-local factory on this thread before
            // processUpload runs, because the Host is built here rather than taken from a session.
            HostFactory hostFactory = UploadServlet.hostFactoryThreadLocal.get();
            host = hostFactory.newHost();
            
            String storageId = request.getParameter("base");
            // The storage base chosen by the "base" parameter decides which upload cache path
            // receives the temporary files.
            storageBase = StorageBase.find(storageId, host.getAvailableStorage());
        }
        
        private void process() {
            // Without a request encoding, part headers are decoded as UTF-8, so non-ASCII file
            // names still come out as characters.
            String encoding = request.getCharacterEncoding();
            if (encoding == null)
                encoding = "UTF-8";

            ServletFileUpload sfu = new ServletFileUpload();
            sfu.setHeaderEncoding(encoding);
            sfu.setProgressListener(this);
            
            // An upload over the limit raises SizeLimitExceededException, which is caught below
            // and turned into status 4.
            if (EchoUploadProcessorImpl.this.getFileUploadSizeLimit() != NO_SIZE_LIMIT) {
                sfu.setSizeMax(EchoUploadProcessorImpl.this.getFileUploadSizeLimit());
            }
            
            // The listener added here is removed in the outer finally, so it never outlives this
            // request.
            uploadProcess = UploadProcessManager.get(request, id, true);
            uploadProcess.addProcessListener(uploadProcessListener);
            
            try {
                try {
                    FileItemIterator iter = sfu.getItemIterator(request);
                    int uploadIndex = 0;
                    // The item iterator streams parts in order, so each part must be consumed
                    // before the next one is read.
                    while (!aborted && iter.hasNext()) {
                        FileItemStream stream = iter.next();
                        if (!stream.isFormField()) {
                            currentUpload = uploadProcess.createUpload();
                            
                            String fileName = stream.getName();
                            // FilenameUtils.getName strips any client directory, turning
                            // "C:\docs\a.mp3" into "a.mp3".
                            fileName = FilenameUtils.getName(fileName);
                            uploadProcess.configure(currentUpload, stream.getContentType(), fileName);
                            // start may change the upload's status. Only uploads left in status 0
                            // are received; the others are skipped without being read.
                            uploadProcess.start(currentUpload);
                            // Only uploads left in the initial status (0) are received.
                            if (currentUpload.getStatus() != 0) {
                                continue;
                            }
                            
                            boolean uploadComplete = false;
                            // A unique "upload_<uid>.tmp" name keeps concurrent uploads into the
                            // same cache directory from colliding.
                            File file = new File(host.getUploadCachePath(storageBase),
                                    "upload_" + Uid.generateUidString() + ".tmp");
                            InputStream in = null;
                            FileOutputStream out = null;
                            try {
                                long startTime = System.currentTimeMillis();
                                // Each file part gets its own monitor thread, since a Thread can
                                // be started only once.
                                final ConnectionMonitorThread connectionMonitorThread = new ConnectionMonitorThread(host);
                                try {
                                    in = stream.openStream();
                                    out = new FileOutputStream(file);
                                    // Ring copies the part stream to the file. Its progress
                                    // callback refreshes the monitor's timestamp, and its inWaits
                                    // and outWaits counters are logged afterwards.
                                    Ring ring = new Ring(in, out, 4096, 256);
                                    ring.setProgressListener(new Ring.ProgressListener() {                            
                                        /**
                                         * @see Ring.ProgressListener#progress(int)
                                         */
                                        public void progress(int bytesRead) {
                                            connectionMonitorThread.update();
                                        }
                                    });
                                    // The monitor starts only after the callback is attached and
                                    // before copying begins, so stall detection covers the whole
                                    // copy.
                                    connectionMonitorThread.start();
                                    ring.process();
                                    host.log("Upload processed: " + stream.getName() + ", size=" + file.length() 
                                            + ", time=" + (((System.currentTimeMillis() - startTime) / 1000)) + 
                                            "s, inWaits=" + ring.inWaits + ", outWaits=" + ring.outWaits, null);
                                } finally {
                                    // Setting complete inside the finally block stops the monitor
                                    // thread whether the copy succeeded or threw.
                                    connectionMonitorThread.complete = true;
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (out != null) {
                                        out.close();
                                    }
                                }
                                
                                // This flag is set only after both streams are closed, so any
                                // failure before this point leaves it false and the temporary file
                                // is deleted below.
                                uploadComplete = true;
                                // The finished file and its length on disk are handed to the
                                // UploadProcess.
                                uploadProcess.complete(currentUpload, file, file.length());
                            } finally {
                                if (!uploadComplete) {
                                    if (file.exists()) {
                                        host.log("Upload not completed and temporary file exists, deleting: " +
                                                file.getAbsolutePath(), null);
                                        file.delete();
                                    }
                                }
                            }
                        }
                        ++uploadIndex;
                    }
                } catch (FileUploadBase.SizeLimitExceededException ex) {
                    // An oversized request sets status 4, while I/O and parse failures below set
                    // status 3; in every case the loop ends and the remaining parts are not read.
                    uploadProcess.setStatus(4);
                    logException(host, ex);
                } catch (IOException ex) {
                    uploadProcess.setStatus(3);
                    logException(host, ex);
                } catch (FileUploadException ex) {
                    uploadProcess.setStatus(3);
                    logException(host, ex);
                }
            } finally {
                uploadProcess.removeProcessListener(uploadProcessListener);
            }
            host.log("Upload process completed.", null);
        }

        private void logException(Host host, Exception ex) {
            host.log("File upload failure.", ex);
        }
        
        /**
         * @see org.apache.commons.fileupload.ProgressListener#update(long, long, int)
         */
        public void update(long pBytesRead, long pContentLength, int pItems) {
            // The process is initialized once, with the total content length of the whole request.
            if (!uploadProcess.isInitialized()) {
                uploadProcess.init(pContentLength);
            }
            if (currentUpload != null) {
                // With a 250 millisecond interval, a call at t=1000 reports and moves
                // nextProgressTime to 1250; a call at 1200 is skipped, and one at 1251 reports
                // again.
                if (System.currentTimeMillis() > nextProgressTime) {
                    uploadProcess.progress(currentUpload, pBytesRead);
                    nextProgressTime = System.currentTimeMillis() + PROGRESS_INTERVAL;
                }
            }
        }
    };
}
