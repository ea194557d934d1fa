/*
 * Copies a stream through an 8 KB buffer.
 */
package nextapp.websharing.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    /**
     * Copies in to out until the end of in, then closes both streams.
     */
    public static void pipe(InputStream in, OutputStream out) 
    throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; a read of 0 bytes writes nothing and loops again.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
