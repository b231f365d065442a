/*
 * Holds a digest algorithm URI and the DigestMethod element that carries it. An existing element
 * is cloned, checked for its local name and signature namespace, and rejected if it contains
 * signature-namespace child elements. New elements are made through a Signature, a Cipher, or a
 * plain document, with the URI in an unqualified Algorithm attribute. Equality compares only the
 * URI string.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.enc.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DigestMethod
{
    private static final String TAG_NAME = "DigestMethod";
    private static final String ATTR_NAME = "Algorithm";

    private String m_DigestMethod;
    private Element m_node;

    public DigestMethod(Element elm) {
        String ns = elm.getNamespaceURI();
        String sigNs = Signature.getNamespaceURI();

        m_node = (Element)elm.cloneNode(true);

        if (!"DigestMethod".equals(elm.getLocalName())) {
            throw new IllegalArgumentException("DigestMethod tag name should be DigestMethod");
        }

        if (!sigNs.equals(ns)) {
            throw new IllegalArgumentException(
                "DigestMethod tag name should be in the " + Signature.getNamespaceURI()
                + " name space and not " + elm.getNamespaceURI());
        }

        // A missing attribute gives DOM's empty string here, not null.
        m_DigestMethod = elm.getAttribute(ATTR_NAME);

        // The "*" wildcard matches every local name, so any descendant element in the signature
        // namespace causes rejection; descendants in other namespaces are accepted.
        if (elm.getElementsByTagNameNS(sigNs, "*").getLength() > 0) {
            throw new IllegalArgumentException("Multiple HMACOutputLength is not implemented");
        }
    }

    /**
     * The cast picks the Signature overload, since a bare null would be ambiguous between the
     * Cipher and Signature constructors.
     */
    public DigestMethod(Document referecedDoc, String digestMethod) {
        this(referecedDoc, (Signature)null, digestMethod);
    }

    public DigestMethod(Document referecedDoc, Cipher cipher, String digestMethod) {
        String ns = Signature.getNamespaceURI();

        // A null argument is stored as an empty string, so getDigestMethod() and equals() never
        // see null.
        m_DigestMethod = (digestMethod == null) ? "" : digestMethod;

        // referecedDoc is used only when no cipher is given.
        if (cipher != null) {
            m_node = cipher.createElementInSig(getTagName());
        }
        else {
            m_node = referecedDoc.createElementNS(ns, "DigestMethod");
        }

        m_node.setAttributeNS(null, "Algorithm", digestMethod);
    }

    public DigestMethod(Document referecedDoc, Signature signature, String digestMethod) {
        String ns = Signature.getNamespaceURI();

        m_DigestMethod = (digestMethod == null) ? "" : digestMethod;

        if (signature != null) {
            m_node = signature.createElement(getTagName());
        }
        else {
            m_node = referecedDoc.createElementNS(ns, "DigestMethod");
        }

        m_node.setAttributeNS(null, "Algorithm", digestMethod);
    }
    public String getDigestMethod() {
        return m_DigestMethod;
    }

    public Element insertAt(Element parent) {
        return DOMUtils.insertAt(parent, m_node);
    }

    public static String getTagName() {
        return TAG_NAME;
    }

    /**
     * The namespace URI and the local name are joined directly, with no separator.
     */
    public String getType() {
        return Signature.getNamespaceURI() + "DigestMethod";
    }

    public Element getElement() {
        return m_node;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DigestMethod)) {
            return false;
        }

        {
            DigestMethod myObj = (DigestMethod)obj;
            return m_DigestMethod.equals(myObj.m_DigestMethod);
        }
    }


}
