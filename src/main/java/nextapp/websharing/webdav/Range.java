/*
 * Parses a partial PUT's Content-Range header into its first byte and the resource's complete
 * length; the last-byte number is matched but not kept.
 */
package nextapp.websharing.webdav;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The byte range of a partial PUT, from its "Content-Range: bytes first-last/complete-length".
 */
public class Range {
    private static final Pattern contentRangePattern = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * @return the range, or null when the request has no Content-Range header
     * @throws IOException when the header cannot be parsed
     */
    public static Range forRequest(HttpServletRequest request) throws IOException {
        String header = request.getHeader("Content-Range");
        if (header == null) {
            return null;
        }
        Matcher m = contentRangePattern.matcher(header.trim());
        if (!m.matches()) {
            throw new IOException("Invalid Content-Range: " + header);
        }
        return new Range(Long.parseLong(m.group(1)), Long.parseLong(m.group(3)));
    }

    private long start;
    private long length;

    private Range(long start, long length) {
        this.start = start;
        this.length = length;
    }

    public long getStart() {
        return start;
    }

    /**
     * @return the complete length of the resource, not of the range
     */
    public long getLength() {
        return length;
    }
}
