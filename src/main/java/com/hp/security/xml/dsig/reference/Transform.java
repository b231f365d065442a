/*
 * Wraps one Transform element of a signature Reference, pairing the algorithm named by its
 * Algorithm attribute with the TransformInterface that performs the step. A parsed element gets
 * its transformer at construction. A newly built one creates it on the first getTransformer call,
 * from the element as it stands at that moment.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Transform {
    private static final String TAG_NAME = "Transform";
    private static final String ATTR_ALG_NAME = "Algorithm";

    private TransformAlgorithm m_algorithm = null;
    private TransformInterface m_transform = null;
    private Element m_element = null;

    public Transform(Element parent) {
        if (!Transform.getTagName().equals(parent.getLocalName())) {
            throw new IllegalArgumentException(
                "Element tag tag shoud be \"" + Transform.getTagName() +
                "\", not \"" + parent.getLocalName() + "\"");
        }
        if (!Signature.getNamespaceURI().equals(parent.getNamespaceURI())) {
            throw new IllegalArgumentException(
                "Element namespace should be in \"" +
                Signature.getNamespaceURI() + "\" name space, not \"" +
                parent.getNamespaceURI() + "\"");
        }
        // TransformAlgorithm.item throws IllegalArgumentException for an Algorithm URI it does not
        // know, so unknown transforms are rejected while parsing.
        m_algorithm = TransformAlgorithm.item(
            parent.getAttribute(ATTR_ALG_NAME));
        m_transform =
            TransformFactory.createTransformer(parent, m_algorithm);
        m_element = parent;
    }

    public Transform(Document d, String ns_prefix,
            TransformAlgorithm algorithm) {
        m_algorithm = algorithm;
        m_element = DOMUtils.createElement(
            d, Signature.getNamespaceURI(), ns_prefix, getTagName());
        // The attribute holds the algorithm URI from toString, the same string item(String)
        // matches when the element is parsed again.
        m_element.setAttributeNS(
            null,
            ATTR_ALG_NAME, m_algorithm.toString());
    }

    public TransformAlgorithm getAlgorithm() {
        return m_algorithm;
    }

    public TransformInterface getTransformer() {
        if (m_transform == null) {
            m_transform = TransformFactory.createTransformer(
                m_element, m_algorithm);
        }
        return m_transform;
    }

    public static final String getTagName() {
        return TAG_NAME;
    }

    public Element getElement() {
        return m_element;
    }

    /**
     * Comparison is based on the algorithm
     */
    public final boolean equals(Object value) {
        if (value == null || !(value instanceof Transform)) {
            return false;
        }
        Transform t = (Transform) value;
        // Only the algorithm is compared, by identity, so two transforms of the same algorithm
        // with different child content count as equal.
        if (!m_algorithm.equals(t.m_algorithm)) {
            return false;
        }
        return true;
    }
}
