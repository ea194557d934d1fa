package nextapp.websharing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Host;
import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.IOUtil;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * A streaming servlet implementation supporting HTTP byte ranges.
 */
public abstract class AbstractStreamServlet 
extends AuthenticatedServlet {

    /**
     * Retrieves a <code>Range</code> object from the specified HTTP Range header value.
     * 
     * @param rangeHeader the HTTP Range header value.
     * @return the <code>Range</code> object, or <code>null</code> if no byte range was specified.
     */
    Range getRange(String rangeHeader) 
    throws RangeException {
        // Returns null when there is no Range header or its unit is not "bytes", so the whole file
        // is sent. Only one range is read: "bytes=100-" gives start 100 and end -1, "bytes=-500"
        // gives start -1 and end 500 (the last 500 bytes), and "bytes=5-10,20-30" throws because
        // "10,20-30" is not a number.
        Range range = null;
        long start = -1;
        long end = -1;

        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            String value = rangeHeader.substring("bytes=".length());
            int minusIndex = value.indexOf('-');
            // A "bytes=" value with no dash cannot be split into start and end, so it is rejected.
            if (minusIndex == -1) {
                throw new RangeException();
            }
            
            if (minusIndex > 0) {
                try {
                    start = Long.parseLong(value.substring(0, minusIndex));
                } catch (NumberFormatException e) {
                    throw new RangeException();
                }
            }
            
            // The end is parsed only when something follows the dash. Otherwise it stays -1,
            // meaning "through the last byte".
            if (minusIndex < (value.length() - 1)) {
                try {
                    end = Long.parseLong(value.substring(minusIndex + 1));
                } catch (NumberFormatException e) {
                    throw new RangeException();
                }
            }
            
            range = new Range(start, end);
        }

        return range;
    }
    
    
    /**
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        Range range;
        try {
            // A malformed range is answered with 400 before any session or host lookup happens.
            range = getRange(request.getHeader("range"));
        } catch (RangeException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        Connection conn = new Connection(request);
        Host host = getHost(conn);
        
        // The 206 status is set before process() runs, so it only applies when a range was parsed.
        if (range != null) {
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        }

        StreamData streamData = process(host, conn);
        String contentType = streamData.contentType;
        // A null content type from process() is resolved from the file name.
        if (contentType == null) {
            contentType = ContentTypes.getContentType(streamData.file.getName());
        }
        response.setContentType(contentType);
        response.setHeader("Accept-Ranges", "bytes");
        long length = streamData.file.length();
        long start = 0;
        long end = length - 1;
        if (range == null) {
            response.setHeader("Content-Length", Long.toString(length));
        } else {
            // An open end, or one past the last byte, becomes the last byte of the file. For a
            // 1000 byte file and "bytes=100-", end is 999, the length is 900 and Content-Range is
            // "bytes 100-999/1000"; "bytes=-300" gives "bytes 700-999/1000".
            start = range.start == -1 ? Math.max(0, length - range.end) : range.start;
            if (range.start != -1 && range.end != -1 && range.end < end) {
                end = range.end;
            }
            if (start > end) {
                response.setHeader("Content-Range", "bytes */" + length);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            // Byte range end positions are inclusive.
            response.setHeader("Content-Length", Long.toString(end - start + 1));
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }

        InputStream in = new FileInputStream(streamData.file);
        // Skipping to the range start makes the piped bytes line up with the Content-Range header.
        if (start > 0) {
            in.skip(start);
        }
        IOUtil.pipe(BoundedInputStream.builder().setInputStream(in).setMaxCount(end - start + 1).get(),
                response.getOutputStream());
    }
    
    /**
     * Executes a request specific to the instance of this class, and returns a
     * <code>StreamData</code> object that provides access to the data to be streamed.
     * 
     * @param host the relevant <code>Host</code>.
     * @param conn the HTTP connection.
     * @return the <code>StreamData</code> object.
     * @throws ServletException
     * @throws IOException
     */
    protected abstract StreamData process(Host host, Connection conn) 
    throws ServletException, IOException;
    
    /**
     * A parsed byte range. An end of -1 means the range runs to the end of the file; a start of -1
     * means the last "end" bytes.
     */
    private class Range {
        private final long start;
        private final long end;
        
        private Range(long start, long end) {
            this.start = start;
            this.end = end;
        }
        
        /**
         * Negative values print as open bounds, for example "START-99" or "100-END".
         */
        public String toString() {
            return end < 0 ? 
                    (start < 0 ? "ALL" : start + "-END") : 
                    (start < 0 ? "START-" + end: start + "-" + end);
        }
    }
    
    private class RangeException 
    extends Exception {}

    /**
     * The file to stream and its content type. A null content type means it is derived from the
     * file name.
     */
    protected class StreamData {
        private final File file;
        private String contentType;

        protected StreamData(String contentType, File file) {
            this.file = file;
            this.contentType = contentType;
        }
    }
}
