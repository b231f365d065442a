/*
 * The constructor finds the enclosing Signature element once. transform then filters the input
 * node list against it, keeping document order, and returns a NodeListObject.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.dsig.Signature;

import org.apache.xpath.NodeSet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The enveloped signature transform: removes the Signature element that holds this transform,
 * with everything inside it.
 */
public final class EnvelopedSignatureTransform implements TransformInterface {
    private Node m_signatureElement;

    /**
     * The walk starts at the Transform element itself and climbs to the nearest ancestor-or-self
     * ds:Signature.
     */
    EnvelopedSignatureTransform(Element element, TransformAlgorithm algorithm) {
        m_signatureElement = element;
        // If no such ancestor exists, m_signatureElement ends as null; isInSignature then never
        // matches, and transform returns every node.
        while (m_signatureElement != null
                && !(Signature.getTagName().equals(m_signatureElement.getLocalName())
                    && Signature.getNamespaceURI().equals(m_signatureElement.getNamespaceURI()))) {
            m_signatureElement = m_signatureElement.getParentNode();
        }
    }

    public TransformObject transform(TransformObject obj, boolean stayWithinDocument) {
        // The input is always read as a node list, whatever its type.
        NodeList nodes = obj.getNodeList();
        NodeSet result = new NodeSet();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            if (!isInSignature(nodes.item(i))) {
                result.addNode(nodes.item(i));
            }
        }
        return new NodeListObject(result);
    }

    private boolean isInSignature(Node node) {
        // Tests the node and then each of its ancestors, so the Signature element and its
        // descendants at any depth are all dropped.
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n == m_signatureElement) {
                return true;
            }
        }
        return false;
    }
}
