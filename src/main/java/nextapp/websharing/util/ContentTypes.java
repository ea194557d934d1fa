/*
 * Maps file name extensions to MIME types from a fixed table filled once at class load. Anything
 * unknown or without an extension gets application/octet-stream.
 */
package nextapp.websharing.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Content types by file name extension.
 */
public class ContentTypes {

    private static final String DEFAULT = "application/octet-stream";

    private static final Map<String, String> types = new HashMap<String, String>();

    static {
        // Flat array of alternating extension and type. Keys must be lowercase because lookups
        // lowercase the extension, and an odd length would make the loop index past the end.
        String[] pairs = {
            "html", "text/html", "htm", "text/html", "css", "text/css", "js", "text/javascript",
            "xml", "text/xml", "txt", "text/plain", "csv", "text/csv",
            "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "bmp", "image/bmp", "webp", "image/webp", "ico", "image/x-icon", "svg", "image/svg+xml",
            "swf", "application/x-shockwave-flash", "pdf", "application/pdf", "zip", "application/zip",
            "apk", "application/vnd.android.package-archive",
            "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
            "oga", "audio/ogg", "wav", "audio/x-wav", "amr", "audio/amr", "mid", "audio/midi",
            "midi", "audio/midi", "flac", "audio/flac", "wma", "audio/x-ms-wma",
            "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2",
            "webm", "video/webm", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
            "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            types.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * @return the content type for the name's extension (any case), never null
     */
    public static String getContentType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A slash after the last dot means the dot belongs to a folder name, so "a.b/c" has no
        // extension. A trailing dot leaves an empty extension, which also maps to the default.
        if (dot == -1 || fileName.indexOf('/', dot) != -1) {
            return DEFAULT;
        }
        // Locale.US keeps lowercasing the same under locales such as Turkish; for example
        // "Photo.JPG" gives "jpg" and so image/jpeg.
        String type = types.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? DEFAULT : type;
    }
}
