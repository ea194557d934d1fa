/*
 * Accumulates an XML document in a StringBuilder as callers write the header, elements and text in
 * document order, and toString returns everything written so far. Nothing checks nesting, so each
 * opening writeElement needs its own closing call from the caller.
 */
package nextapp.websharing.webdav;

/**
 * Builds an XML document as a string. Names and text are written as given, so callers escape
 * free text with escape().
 */
public class XMLWriter {
    private StringBuilder buffer = new StringBuilder();

    public static String escape(String text) {
        // Ampersands are replaced first so the ones added by &lt; and &gt; are not escaped twice;
        // quotes are left as they are, so the result suits element text but not attribute values.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void writeXMLHeader() {
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }

    /**
     * @param type 0 opening, 1 closing, 2 no content
     */
    public void writeElement(String prefix, String name, int type) {
        // A null prefix writes the bare name; otherwise prefix D and name href give D:href.
        String qName = prefix == null ? name : prefix + ":" + name;
        switch (type) {
        case 0:
            buffer.append("<").append(qName).append(">");
            break;
        case 1:
            buffer.append("</").append(qName).append(">");
            break;
        default:
            buffer.append("<").append(qName).append("/>");
        }
    }

    public void writeText(String text) {
        buffer.append(text);
    }

    public String toString() {
        return buffer.toString();
    }
}
