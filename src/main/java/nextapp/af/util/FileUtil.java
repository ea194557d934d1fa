package nextapp.af.util;

public class FileUtil {
    /**
     * Normalize a file system path to begin with "/" and to end with "/" only if
     * requested. A path of "/" is returned unchanged.
     * 
     * @param path Path to normalize.
     * @param trailingSlash True if the result should end with "/".
     * @return Normalized path.
     */
    public static String normalizeAbsolutePath(String path, boolean trailingSlash) {
        // Examples: "" gives "/". "a/" gives "/a" without the trailing slash. "/a" gives "/a/"
        // with it. Only one trailing slash is removed.
        int l = path.length();
        if (l == 0) return "/";
        if (path.charAt(0) != '/') {
            path = "/" + path;
            l = path.length();
        } else if (l == 1) {
            return path;
        }
        if (path.charAt(l - 1) == '/') {
            if (trailingSlash) return path;
            return path.substring(0, l - 1);
        }
        if (trailingSlash) return path + "/";
        return path;
    }
}
