package com.hp.security.xml.common.util;

import com.hp.security.xml.common.types.Encoding;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * DOM helpers shared by the signature and encryption classes.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return the first node of the list with that local name, or null
     */
    public static Node getFromList(String localName, NodeList list) {
        for (int i = 0, len = list.getLength(); i < len; i++) {
            Node node = list.item(i);
            if (localName.equals(node.getLocalName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Appends a deep copy of node, imported into the parent's document.
     * @return the copy
     */
    public static Element insertAt(Element parent, Element node) {
        Node copy = parent.getOwnerDocument().importNode(node, true);
        return (Element) parent.appendChild(copy);
    }

    /**
     * Finds the first element in document order that carries one of idNames with the value id.
     * With a null namespaceURI the attribute is matched on its local name in any namespace,
     * otherwise it must be in that namespace. With null idNames only the IDs that the document
     * declares itself are searched.
     */
    public static Node findNodeByIdNS(Document doc, String prefix, String namespaceURI,
            String[] idNames, String id) throws TransformerException {
        if (idNames == null) {
            return doc.getElementById(id);
        }
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < idNames.length; i++) {
            names.append(i == 0 ? "" : " or ").append("local-name()='").append(idNames[i]).append("'");
        }
        String inNamespace = (namespaceURI == null) ? "" : "namespace-uri()='" + namespaceURI + "' and ";
        return XPathAPI.selectSingleNode(doc,
            "//*[@*[" + inNamespace + "(" + names + ")][.='" + id + "']]");
    }

    public static Node findNodeById(Document doc, String[] idNames, String id)
            throws TransformerException {
        return findNodeByIdNS(doc, null, null, idNames, id);
    }

    /**
     * Writes the children of the fragment as XML text, without an XML declaration.
     */
    public static void write(DocumentFragment fragment, OutputStream out, Encoding encoding) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding.toString());
            transformer.transform(new DOMSource(fragment), new StreamResult(out));
        } catch (TransformerException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * @return an iterator over every node of root's subtree, root included, in document order
     */
    public static NodeIterator createNodeIterator(Node root) {
        return ((DocumentTraversal) getOwnerDocument(root)).createNodeIterator(
            root, NodeFilter.SHOW_ALL, null, true);
    }

    public static Element createElement(Document doc, String namespaceURI, String prefix,
            String localName) {
        return doc.createElementNS(namespaceURI,
            isEmpty(prefix) ? localName : prefix + ":" + localName);
    }

    public static Document getOwnerDocument(Node node) {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return (Document) node;
        }
        return node.getOwnerDocument();
    }

    /**
     * @return the first direct child of that type, local name and namespace, or null
     */
    public static Node findFirstChildNS(Node parent, String localName, String namespaceURI,
            short nodeType) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == nodeType && localName.equals(child.getLocalName())
                    && (namespaceURI == null ? child.getNamespaceURI() == null
                        : namespaceURI.equals(child.getNamespaceURI()))) {
                return child;
            }
        }
        return null;
    }
}
