/*
 * Wraps Android's Base64 with NO_WRAP so the encoded text has no line breaks, and returns it as a
 * char array.
 */
package nextapp.websharing.util;

/**
 * Base64 encoding with the standard alphabet, "=" padding and no line breaks.
 */
public class Base64 {

    public static char[] encode(byte[] data) {
        return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP)).toCharArray();
    }
}
