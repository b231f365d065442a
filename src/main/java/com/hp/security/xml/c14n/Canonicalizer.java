package com.hp.security.xml.c14n;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Canonical XML 1.0 of a subtree or of a node-set, in UTF-8.
 */
public class Canonicalizer {

    static {
        Init.init();
    }

    private ByteArrayOutputStream m_value = new ByteArrayOutputStream();

    /**
     * Canonicalizes the node's subtree (the whole document for a Document), with the namespace
     * declarations and xml: attributes in scope from its ancestors.
     */
    public Canonicalizer(Node node, C14nAlgorithm algorithm) {
        try {
            newCanonicalizer(algorithm).canonicalizeSubtree(node, m_value);
        } catch (CanonicalizationException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Canonicalizes the node-set of the listed nodes, each listed element with all its attributes
     * and namespace declarations.
     */
    public Canonicalizer(NodeList nodes, C14nAlgorithm algorithm) {
        if (nodes.getLength() == 0) {
            return;
        }
        Set<Node> nodeSet = new HashSet<Node>();
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            Node node = nodes.item(i);
            nodeSet.add(node);
            NamedNodeMap attributes = node.getAttributes();
            for (int k = 0; attributes != null && k < attributes.getLength(); k++) {
                nodeSet.add(attributes.item(k));
            }
        }
        try {
            newCanonicalizer(algorithm).canonicalizeXPathNodeSet(nodeSet, m_value);
        } catch (CanonicalizationException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * A new instance for every call: an instance keeps state between calls.
     */
    private static org.apache.xml.security.c14n.Canonicalizer newCanonicalizer(
            C14nAlgorithm algorithm) {
        try {
            return org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm.toString());
        } catch (InvalidCanonicalizerException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[] getValue() {
        return m_value.toByteArray();
    }
}
