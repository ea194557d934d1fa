/*
 * Sets response headers that forbid caching or allow it for one day; both setters write Expires,
 * so the later call decides it.
 */
package nextapp.websharing.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets response headers that allow or forbid caching.
 */
public class CacheUtil {

    /**
     * One day is 24 * 60 * 60 = 86400 seconds, multiplied by 1000 for the millisecond Expires
     * date.
     */
    private static final long CACHE_SECONDS = 24 * 60 * 60;

    public static void setCacheDisableHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // An Expires of 0 is the epoch, a date already past.
        response.setDateHeader("Expires", 0);
    }

    public static void setCacheEnableHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "max-age=" + CACHE_SECONDS);
        response.setDateHeader("Expires", System.currentTimeMillis() + CACHE_SECONDS * 1000);
    }
}
