package nextapp.af.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 utility functions.
 * 
 */
public class MD5 {

    /**
     * Utility function to generate an MD5 hash for a given <code>File</code>
     * instance.
     * 
     * @param file The file to generate a hash for.
     * @return The MD5 hash as a <code>String</code> or <code>null</code> if a
     *         problem occurs.
     */
    public static String generate(File file) {

        FileInputStream is = null;
        try {
            // A missing or unreadable file yields null, the same result as a read or digest
            // failure.
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.reset();
            is = new FileInputStream(file);
            // Reads in 4096-byte chunks, so a file of any size is hashed without loading it whole.
            byte[] buf = new byte[4096];
            int l;
            while ((l = is.read(buf)) != -1) {
                digester.update(buf, 0, l);
            }
            is.close();
            byte[] hashBytes = digester.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Pads single-digit bytes with a leading zero, so the result is always 32
                // lowercase hex characters. Byte 0x0a becomes "0a", not "a".
                if ((b & 0xFF) < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("WebSharing", "Cannot create MD5 MessageDigest.", e);
            return null;
        } catch (IOException e) {
            Log.e("WebSharing", "IO Error.", e);
            return null;
        } finally {
            // The stream is closed on every way out, including after a read error.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("WebSharing", "Exception closing stream.", e);
                }
            }
        }
    }
}
