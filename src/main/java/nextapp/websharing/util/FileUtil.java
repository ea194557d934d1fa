/*
 * File helpers for copying, canonical paths, picking a free name by numbering variants, and
 * reducing paths to printable ASCII.
 */
package nextapp.websharing.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;

public class FileUtil {

    public static void copyFile(File source, File target) 
    throws IOException {
        IOUtil.pipe(new FileInputStream(source), new FileOutputStream(target));
    }

    /**
     * Returns another name in the same folder: "a.txt" gives "a (2).txt", and "a (2).txt" gives
     * "a (3).txt".
     */
    public static File createFileNameVariant(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A leading dot, as in ".profile", is not treated as an extension, so the whole name
        // becomes the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        int number = 2;
        // An existing " (n)" suffix is incremented instead of being repeated, so "a (9).txt" gives
        // "a (10).txt". "a (x).txt" fails to parse and gives "a (x) (2).txt".
        if (base.endsWith(")")) {
            int open = base.lastIndexOf(" (");
            if (open != -1) {
                try {
                    number = Integer.parseInt(base.substring(open + 2, base.length() - 1)) + 1;
                    base = base.substring(0, open);
                } catch (NumberFormatException ex) {
                    // Not a variant number, so the name is kept whole.
                }
            }
        }
        return new File(file.getParentFile(), base + " (" + number + ")" + extension);
    }

    public static File getCanonicalFile(File file) 
    throws IOException {
        return file.getCanonicalFile();
    }

    /**
     * Returns the file if it does not exist, else the first variant of its name that does not.
     */
    public static File resolveNameConflict(File file) {
        // The disk is checked again on each round, so "a.txt" can go on to "a (2).txt", "a
        // (3).txt" and so on until a name is free.
        while (file.exists()) {
            file = createFileNameVariant(file);
        }
        return file;
    }

    /**
     * Reduces a path to printable ASCII: accents are dropped, other characters become "_".
     */
    public static String toAsciiPath(String path) {
        String decomposed = Normalizer.normalize(path, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < decomposed.length(); i++) {
            char ch = decomposed.charAt(i);
            // Printable ASCII runs from 0x20 to 0x7E. After NFD, "é" becomes "e" plus a combining
            // accent, which is a non-spacing mark and is dropped, while "ß" or a tab becomes "_".
            if (ch >= 0x20 && ch < 0x7f) {
                out.append(ch);
            } else if (Character.getType(ch) != Character.NON_SPACING_MARK) {
                out.append('_');
            }
        }
        return out.toString();
    }
}
