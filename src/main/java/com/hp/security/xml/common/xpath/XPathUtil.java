package com.hp.security.xml.common.xpath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Absolute XPath location paths and XPointers of elements.
 */
public final class XPathUtil {

    private XPathUtil() {
    }

    /**
     * @return a path such as /*[1]/*[3]/*[2] that selects the element in its document
     */
    public static String getXPathString(Node node) {
        StringBuffer path = new StringBuffer();
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            int position = 1;
            for (Node sibling = n.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                if (sibling.getNodeType() == Node.ELEMENT_NODE) {
                    position++;
                }
            }
            path.insert(0, "/*[" + position + "]");
        }
        return path.toString();
    }

    public static String getXPointerString(Element element, Element signatureElement) {
        return "#xpointer(" + getXPathString(element) + ")";
    }
}
