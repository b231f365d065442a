/*
 * Represents a CanonicalizationMethod element together with its C14nAlgorithm. One constructor
 * parses an existing element after checking its local name and signature namespace and reads the
 * Algorithm attribute. The others build a new element whose unqualified Algorithm attribute holds
 * the algorithm's toString(). Equality depends on the algorithm alone.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.JaxpUtils;
import com.hp.security.xml.dsig.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CanonicalizationMethod {
    private static final String TAG_NAME = "CanonicalizationMethod";
    private static final String ATTR_ALG_NAME = "Algorithm";

    private C14nAlgorithm m_algorithm = null;
    private Element m_element = null;

    /**
     * <p>Constructs object from the corresponding XML element.</p>
     *
     * @param ele The XML element incarnation of this CanonicalizationMethod
     * @throws IllegalArgumentException on incorrect XML tags or attributes
     *    described by ele
     */
    public CanonicalizationMethod(Element ele) {
        if (!CanonicalizationMethod.getTagName().equals(ele.getLocalName())) {
            throw new IllegalArgumentException("Element tag tag shoud be \"" + CanonicalizationMethod.getTagName()
                + "\", not \"" + ele.getLocalName()
                + "\"");
        }

        if (!Signature.getNamespaceURI().equals(ele.getNamespaceURI())) {
            throw new IllegalArgumentException("Element namespace should be in \"" + Signature.getNamespaceURI()
                + "\" name space, not \"" + ele.getNamespaceURI()
                + "\"");
        }

        m_algorithm = C14nAlgorithm.item(ele.getAttribute(ATTR_ALG_NAME));
        // A deep copy is kept, so later edits to the caller's element and to m_element do not
        // affect each other; insertAt() places this copy.
        m_element = (Element)ele.cloneNode(true);
    }

    /**
     * The element belongs to a fresh document from JaxpUtils, not to any document the caller
     * holds.
     */
    public CanonicalizationMethod(C14nAlgorithm algo) {
        Document doc = JaxpUtils.newDocument();
        m_algorithm = algo;
        m_element = doc.createElementNS(Signature.getNamespaceURI(), getTagName());
        m_element.setAttributeNS(null, ATTR_ALG_NAME,
            m_algorithm.toString());
    }

    public CanonicalizationMethod(Document doc, C14nAlgorithm algo) {
        this(doc, null, algo);
    }

    /**
     * When signatureObj is given, the element is created through Signature.createElement and doc
     * is not used; otherwise doc creates it in the signature namespace with no prefix.
     */
    public CanonicalizationMethod(Document doc, Signature signatureObj, C14nAlgorithm algo) {
        m_algorithm = algo;
        if (signatureObj != null) {
            m_element = signatureObj.createElement(getTagName());
        }
        else {
            m_element = doc.createElementNS(Signature.getNamespaceURI(), getTagName());
        }

        m_element.setAttributeNS(null, ATTR_ALG_NAME,
            m_algorithm.toString());
    }


    public final C14nAlgorithm getAlgorithm() {
        return m_algorithm;
    }

    public Element insertAt(Element parent) {
        return DOMUtils.insertAt(parent, m_element);
    }

    public static final String getTagName() {
        return TAG_NAME;
    }

    public Element getElement() {
        return m_element;
    }

    /**
     * Only the algorithms are compared, so two objects with different element content but equal
     * algorithms are equal.
     */
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CanonicalizationMethod)) {
            return false;
        }

        {
            CanonicalizationMethod myObj = (CanonicalizationMethod)obj;

            if (!m_algorithm.equals(myObj.m_algorithm) ) {
                return false;
            }

        }
        return true;
    }
}
