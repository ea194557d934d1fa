/*
 * Offers a static equality test that accepts null on either side.
 */
package nextapp.af.util;

public class Util {

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
