/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.receiver;

/**
 * Holds the process-wide <code>UploadProcessor</code>.
 */
public class UploadProcessorFactory {

    private static volatile UploadProcessor uploadProcessor;

    public static UploadProcessor getUploadProcessor() {
        return uploadProcessor;
    }

    public static void setUploadProcessor(UploadProcessor uploadProcessor) {
        UploadProcessorFactory.uploadProcessor = uploadProcessor;
    }
}
