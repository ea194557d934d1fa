/*
 * Helpers for building and reading W3C DOM trees. Each document comes from a fresh namespace-aware
 * builder. Child lookups walk direct children only and match on getNodeName, which includes any
 * prefix. The property helpers read and write the <name>value</name> form.
 */
package nextapp.websharing.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * DOM helpers. A "property" is a child element whose text is the value: <name>value</name>.
 */
public class DomUtil {

    public static Document createDocument(String qualifiedName, String publicId, String systemId, String namespaceUri) {
        DOMImplementation dom = getDocumentBuilder().getDOMImplementation();
        // A doctype is created only when a public or system id is given; otherwise the document
        // has none.
        DocumentType docType = null;
        if (publicId != null || systemId != null) {
            docType = dom.createDocumentType(qualifiedName, publicId, systemId);
        }
        return dom.createDocument(namespaceUri, qualifiedName, docType);
    }

    /**
     * @return a new namespace-aware document builder
     */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            // DocumentBuilder is not thread-safe, so each call gets its own builder rather than
            // sharing one.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return the first child element with the name, or null
     */
    public static Element getChildElementByTagName(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are searched, not descendants, and names are compared exactly,
            // including any prefix.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static Element[] getChildElements(Element parent) {
        return getChildElementsByTagName(parent, null);
    }

    /**
     * @param name the element name, or null for all child elements
     */
    public static Element[] getChildElementsByTagName(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // A null name matches every child element, which is how getChildElements works;
            // document order is kept.
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements.toArray(new Element[elements.size()]);
    }

    /**
     * @return the text of the element's own text nodes, or null if it has none
     */
    public static String getElementText(Element element) {
        StringBuilder text = null;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct Text children count, and CDATA sections are Text, so they count too.
            // Text inside nested elements is ignored, and a null result marks an element that has
            // no text node at all.
            if (node instanceof Text) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(node.getNodeValue());
            }
        }
        return text == null ? null : text.toString();
    }

    /**
     * @return the value of the named property, or null if it is absent
     */
    public static String getPropertyElementValue(Element element, String name) {
        Element property = getChildElementByTagName(element, name);
        // Returns null both for a missing property and for a present property that has no text
        // node.
        return property == null ? null : getElementText(property);
    }

    public static void setElementText(Element element, String text) {
        // All children, nested elements included, are removed before the single new text node is
        // added.
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    /**
     * Appends a property element; a null value writes nothing.
     */
    public static void setPropertyElementValue(Element element, String name, String value) {
        // Skipping a null value leaves no element, which getPropertyElementValue later reads back
        // as null.
        if (value == null) {
            return;
        }
        Element property = element.getOwnerDocument().createElement(name);
        property.appendChild(element.getOwnerDocument().createTextNode(value));
        // Each call appends, so calling twice with one name yields two elements, and
        // getPropertyElementValue reads only the first.
        element.appendChild(property);
    }
}
