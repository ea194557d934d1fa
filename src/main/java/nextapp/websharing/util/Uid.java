/*
 * Produces identifiers from 128 random bits written in base 36.
 */
package nextapp.websharing.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Generates unique, unpredictable identifiers made of ASCII letters and digits.
 */
public class Uid {

    private static final SecureRandom random = new SecureRandom();

    public static String generateUidString() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // Signum 1 keeps the number non-negative. Leading zeros are dropped, so the length varies,
        // up to 25 characters.
        return new BigInteger(1, bytes).toString(36);
    }
}
