/*
 * Joins strings and formats hours:minutes:seconds.
 */
package nextapp.websharing.util;

import java.util.List;

public class StringUtil {

    /**
     * Joins the items with the separator between them, e.g. ["a", "b"] and " AND " give
     * "a AND b".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder out = new StringBuilder();
        // An empty list gives an empty string, and the separator appears only between items.
        for (int i = 0; i < items.size(); ++i) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(items.get(i));
        }
        return out.toString();
    }

    /**
     * Formats a number of seconds as hours, minutes and seconds, e.g. 3725 gives "1:02:05".
     */
    public static String formatHMS(int seconds) {
        // Hours are not wrapped at 24, so 90000 gives "25:00:00". A negative input puts minus
        // signs into the fields.
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
