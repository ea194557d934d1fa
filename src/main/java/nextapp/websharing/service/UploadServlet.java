/*
 * Accepts a multipart POST and passes it to the file-transfer upload processor under the request's
 * "id" parameter. While the upload runs, the host records an upload operation and a thread-local
 * exposes the HostFactory to code called on this thread. Both are undone in a finally block
 * whatever the outcome.
 */
package nextapp.websharing.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echo.filetransfer.receiver.UploadProcessorFactory;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Receives multipart uploads into the upload cache, under the upload process "id" of the
 * session. The "base" and "id" parameters travel in the query string. The files are stored by
 * the sync "upload-store" directive of the same session.
 */
public class UploadServlet 
extends HttpServlet {

    /**
     * Hands the HostFactory to the upload processor for the duration of a request.
     */
    static final ThreadLocal<HostFactory> hostFactoryThreadLocal = new ThreadLocal<HostFactory>();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Non-multipart requests are rejected before any Host is created or any operation is
        // registered.
        if (!ServletFileUpload.isMultipartContent(request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        HostFactory hostFactory = (HostFactory) getServletContext().getAttribute(HostFactory.class.getName());
        Host host = hostFactory.newHost();
        Host.OperationHandle operation = host.registerOperation(Host.OPERATION_UPLOAD);
        // Set only after registration succeeds, and removed first in finally so a reused request
        // thread does not carry it into a later request.
        hostFactoryThreadLocal.set(hostFactory);
        try {
            UploadProcessorFactory.getUploadProcessor().processUpload(request, request.getParameter("id"));
        } finally {
            hostFactoryThreadLocal.remove();
            host.unregisterOperation(operation);
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
