/*
 * Wraps one trans-unit element. The constructor reads its source and target once, rebuilding each
 * child tree as XML text: inline elements become tags, and text and CDATA are escaped. After that
 * the target and match type live only in fields. setTarget changes the field alone. setMatch and
 * removeMatch write to the element only when store is true, as match and match-type attributes.
 */
package translator.xliff;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One trans-unit of an XLIFF file. Source and target are kept as XML text, so their inline
 * elements stay in place as tags.
 */
public class XLIFFUnit {

    private final Element element;
    private final String source;
    private String target;
    private int matchType;

    XLIFFUnit(Element element) {
        this.element = element;
        // Only the first descendant with each name is read. A unit without one gets an empty
        // string, never null.
        source = getChildText("source");
        target = getChildText("target");
    }

    private String getChildText(String name) {
        NodeList list = element.getElementsByTagName(name);
        if (list.getLength() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        appendChildren(list.item(0), sb);
        return sb.toString();
    }

    /**
     * Recursively serialises the children of node. Elements become tags with their attributes,
     * text and CDATA nodes are escaped, and every other node type, such as a comment, is dropped.
     * For example, a child <g id="1">Hi</g> comes out as the same string.
     */
    private static void appendChildren(Node node, StringBuilder sb) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append('<').append(n.getNodeName());
                NamedNodeMap attrs = n.getAttributes();
                // Attribute values get the text escapes plus &quot;, because they are written
                // inside double quotes.
                for (int i = 0; i < attrs.getLength(); i++)
                    sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"")
                            .append(escape(attrs.item(i).getNodeValue()).replace("\"", "&quot;")).append('"');
                // An element with children is written as an open and close pair around them. One
                // with no children becomes a self-closing tag, such as <x id="2"/>.
                if (n.hasChildNodes()) {
                    sb.append('>');
                    appendChildren(n, sb);
                    sb.append("</").append(n.getNodeName()).append('>');
                } else {
                    sb.append("/>");
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(escape(n.getNodeValue()));
            }
        }
    }

    private static String escape(String s) {
        // & must be replaced first, or the & of an &lt; just produced would turn into &amp;lt;.
        // For example, "a<b&c" gives "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getMatchType() {
        return matchType;
    }

    /**
     * Sets the unit's match. With store, the match is also written as attributes of the unit's
     * element.
     */
    public void setMatch(int value, int type, boolean store) {
        // The type is kept in memory whatever store says. The value itself is kept only in the
        // attribute.
        matchType = type;
        if (store) {
            element.setAttribute("match", Integer.toString(value));
            element.setAttribute("match-type", Integer.toString(type));
        }
    }

    /**
     * Clears the unit's match, and with store its attributes.
     */
    public void removeMatch(boolean store) {
        // Zero is also the value getMatchType reports before any setMatch.
        matchType = 0;
        if (store) {
            element.removeAttribute("match");
            element.removeAttribute("match-type");
        }
    }
}
