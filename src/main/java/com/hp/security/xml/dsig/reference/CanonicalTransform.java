/*
 * Turns any transform input into the canonical octets of a node set.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.c14n.C14nAlgorithm;

import org.w3c.dom.Element;

/**
 * The Canonical XML transforms, with and without comments.
 */
public final class CanonicalTransform implements TransformInterface {
    private C14nAlgorithm m_algorithm;

    CanonicalTransform(Element element, TransformAlgorithm algorithm) {
        // Throws IllegalArgumentException unless the transform URI is one of the two Canonical XML
        // 1.0 URIs.
        m_algorithm = C14nAlgorithm.item(algorithm.toString());
    }

    public TransformObject transform(TransformObject obj, boolean stayWithinDocument) {
        if (obj.getType() == TransformObject.CLASS_BYTEARRAY) {
            // Octet input is first rewrapped as a NodeSetObject built from obj.getNode(), so both
            // kinds of input reach canonicalization as a node set.
            obj = new NodeSetObject(obj.getNode());
        }
        obj.setCanonicalizationAlgorithm(m_algorithm);
        return new ByteArrayObject(obj.getBytes());
    }
}
