/*
 * Builds random passwords by drawing each character uniformly from 62 letters and digits with one
 * shared SecureRandom.
 */
package nextapp.websharing.util;

import java.security.SecureRandom;

public class PasswordGenerator {

    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a password of the given length made of letters and digits.
     */
    public static String generate(int length) {
        char[] password = new char[length];
        // A length of 0 yields an empty string, and a negative length fails when the array is
        // created.
        for (int i = 0; i < length; ++i) {
            password[i] = CHARACTERS.charAt(random.nextInt(CHARACTERS.length()));
        }
        return new String(password);
    }
}
