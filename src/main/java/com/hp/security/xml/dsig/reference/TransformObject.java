package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Canonicalizer;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.JaxpUtils;

import java.io.ByteArrayInputStream;

import org.apache.xpath.NodeSet;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class TransformObject {
    public static final int CLASS_UNKNOWN = 0;
    public static final int CLASS_NODESET = 1;
    public static final int CLASS_BYTEARRAY = 2;
    public static final int CLASS_NODELIST = 3;

    private C14nAlgorithm m_canonicalizationAlgorithm =
        C14nAlgorithm.WITHOUT_COMMENTS;

    public int getType() {
        return CLASS_UNKNOWN;
    }

    /**
     * The very creation of an object from the subclass
     * TransformObject.NodeSetObject ensures that there is an implementation
     * of this conversion. If in the future is possible to convert
     * to a Node an object of type TransformObject whose type is other
     * than CLASS_NODESET, this method should allow this situation
     */
    public Node getNode() {
        switch (getType()) {
            case CLASS_BYTEARRAY: {
                // The byte array is fed into the DOM Parser
                return (JaxpUtils.parse(
                        new ByteArrayInputStream(
                            ((ByteArrayObject) this).getBytes()), true, false));
            }
        }
        throw new RuntimeException("TransformObject subclass of type " +
                                   getType() + " can not be transformed to a node");
    }

    /**
     * Gets the nodes defined inside this object as a NodeList
     */
    public NodeList getNodeList() {
        try {
            NodeIterator ni = DOMUtils.createNodeIterator(getNode());
            return (new NodeSet(ni));
        } catch (DOMException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public C14nAlgorithm getCanonicalizationAlgorithm() {
        return m_canonicalizationAlgorithm;
    }

    public void setCanonicalizationAlgorithm(
        C14nAlgorithm canonicalizationAlgorithm) {

        m_canonicalizationAlgorithm = canonicalizationAlgorithm;
    }

    /**
     * Gets the contents of this object as an array of bytes
     */
    public byte[] getBytes() {
        Canonicalizer c;
        switch (getType()) {
            case CLASS_NODESET: {
                c = new Canonicalizer(getNode(),
                        m_canonicalizationAlgorithm);
                return (c.getValue());
            }
            case CLASS_NODELIST: {
                c = new Canonicalizer(getNodeList(),
                        m_canonicalizationAlgorithm);
                return (c.getValue());
            }
        }
        throw new RuntimeException("Canonicalization to a byte" +
                " array of TransformObject subclass of type " +
                getType() + " is not supported");
    }

    public boolean equals(TransformObject value) {
        return (this == value);
    }

}
