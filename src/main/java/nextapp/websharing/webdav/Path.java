/*
 * Represents a slash-separated resource path as an array of non-empty, trimmed segments, built
 * either by tokenizing a string or by appending a parsed string to a parent path. The first
 * segment names the catalog and the rest locate a resource inside it, so getCatalog,
 * getCatalogRelativePath and subpath split a path along that line. equals, hashCode and
 * isDescendantOf compare segment by segment, and toString joins the segments back with single
 * slashes and no leading slash.
 */
package nextapp.websharing.webdav;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Path {
    /**
     * Segments in order. The array constructor stores the array it is given and getElements
     * returns this same array, so changing either array changes this path.
     */
    private String[] elements;

    /**
     * Runs of slashes and whitespace-only segments are dropped: " a//b /" yields ["a", "b"], and
     * "/" yields an empty array.
     */
    private static String[] parsePath(String pathString) {
        StringTokenizer st = new StringTokenizer(pathString, "/");
        List<String> elementList = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String element = st.nextToken().trim();
            if (element.length() > 0) {
                elementList.add(element);
            }
        }
        String[] elements = new String[elementList.size()];
        elementList.toArray(elements);
        return elements;
    }

    /**
     * Concatenates the parent's segments with those parsed from appendString and leaves the parent
     * untouched: parent ["music"] plus "a/b.mp3" gives ["music", "a", "b.mp3"].
     */
    private static String[] append(Path parent, String appendString) {
        String[] appendElements = parsePath(appendString);
        String[] elements = new String[parent.elements.length + appendElements.length];
        System.arraycopy(parent.elements, 0, elements, 0, parent.elements.length);
        System.arraycopy(appendElements, 0, elements, parent.elements.length, appendElements.length);
        return elements;
    }

    public Path(String[] elements) {
        this.elements = elements;
    }

    public Path(String pathString) {
        this(parsePath(pathString));
    }

    public Path(Path parent, String appendString) {
        this(append(parent, appendString));
    }

    /**
     * Equal only when both paths have the same number of segments and every pair matches by
     * String.equals, so the comparison is case-sensitive.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Path) {
            Path that = (Path) o;
            if (this.elements.length == that.elements.length) {
                for (int x = 0; x < this.elements.length; x++) {
                    if (!this.elements[x].equals(that.elements[x])) {
                        return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public String getCatalog() {
        return elements.length == 0 ? null : elements[0];
    }

    /**
     * On an empty path, subpath(1) throws IndexOutOfBoundsException; a one-segment path yields the
     * empty string.
     */
    public String getCatalogRelativePath() {
        return subpath(1).toString();
    }

    /**
     * Returns null for the empty path, while a one-segment path such as ["music"] gets the empty
     * root path rather than null.
     */
    public Path getParent() {
        Path path = null;
        if (this.elements.length == 0) {
            path = null;
        } else {
            String[] newElements = new String[this.elements.length - 1];
            if (newElements.length != 0) {
                System.arraycopy(this.elements, 0, newElements, 0, newElements.length);
            }
            path = new Path(newElements);
        }
        return path;
    }

    public String getElement(int index) {
        return elements[index];
    }

    public String[] getElements() {
        return this.elements;
    }

    /**
     * XOR of the segment hashes ignores order, so "a/b" and "b/a" collide; this still agrees with
     * equals because equal paths have equal segments.
     */
    public int hashCode() {
        int value = 0;
        for (String element : elements) {
            value ^= element.hashCode();
        }
        return value;
    }

    public String getName() {
        return elements.length == 0 ? null : elements[elements.length - 1];
    }

    /**
     * Also true when both paths are equal, and every path descends from the empty path because the
     * loop never runs.
     */
    public boolean isDescendantOf(Path that) {
        boolean result = false;
        if (that.elements.length <= this.elements.length) {
            for (int x = 0; x < that.elements.length; x++) {
                if (!this.elements[x].equals(that.elements[x])) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    public int length() {
        return this.elements.length;
    }

    /**
     * startIndex may equal length(), which yields the empty path; negative or larger values throw.
     * Example: ["music", "a", "b"].subpath(1) gives ["a", "b"].
     */
    public Path subpath(int startIndex) {
        if (startIndex < 0) {
            throw new IndexOutOfBoundsException("Invalid start index: " + startIndex);
        }
        String[] newElements = null;
        int newSize = this.elements.length - startIndex;
        if (newSize < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: " + startIndex);
        }
        newElements = new String[newSize];
        System.arraycopy(this.elements, startIndex, newElements, 0, newElements.length);
        return new Path(newElements);
    }

    public String toString() {
        StringBuffer out = new StringBuffer();
        for (String element : this.elements) {
            if (out.length() > 0) {
                out.append("/");
            }
            out.append(element);
        }
        return out.toString();
    }
}
