/*
 * Has two construction paths. The first wraps an existing ds:Manifest element: it checks the name
 * and namespace, then makes a Reference for each ds:Reference child. The second creates a new,
 * empty element through the Signature, and addReference then fills it. digestReferences serves
 * signing and verifyReferences serves verification; both walk m_references in order. Every
 * Reference shares this Manifest's Signature.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the ds:Manifest element: a list of references that an Object carries.
 */
public class Manifest {
    private static final String TAG_NAME = "Manifest";
    private static final String ATTR_ID_NAME = "Id";

    private String m_Id = null;
    private Vector m_references = new Vector();
    private Signature m_signature = null;
    private Element m_element = null;

    public Manifest(Element element, Signature signature) {
        // A node from a parser without namespace awareness has a null local name, so it fails this
        // check.
        if (!getTagName().equals(element.getLocalName())) {
            throw new IllegalArgumentException("element name is \""
                + element.getLocalName() + "\", expected \"" + getTagName() + "\"");
        }
        if (!Signature.getNamespaceURI().equals(element.getNamespaceURI())) {
            throw new IllegalArgumentException("element namespace is \""
                + element.getNamespaceURI() + "\", expected \""
                + Signature.getNamespaceURI() + "\"");
        }
        m_element = element;
        m_signature = signature;
        // DOM getAttribute returns the empty string for a missing attribute, so a parsed manifest
        // without Id has "", while the other constructor may keep null.
        m_Id = element.getAttribute(ATTR_ID_NAME);

        NodeList nl = element.getChildNodes();
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node item = nl.item(i);
            // Only direct children are taken, in document order; whitespace text and other
            // elements are skipped.
            if (item instanceof Element
                    && Signature.getNamespaceURI().equals(item.getNamespaceURI())
                    && Reference.getTagName().equals(item.getLocalName())) {
                m_references.addElement(new Reference((Element) item, m_signature));
            }
        }
    }

    public Manifest(Signature signature, String id) {
        m_signature = signature;
        m_Id = id;
        // The element comes from the Signature's createElement and is not appended to any parent
        // here.
        m_element = signature.createElement(getTagName());
        // A null or empty id writes no Id attribute.
        if (!DOMUtils.isEmpty(m_Id)) {
            m_element.setAttributeNS(null, ATTR_ID_NAME, m_Id);
        }
    }

    /**
     * The reference is both stored and appended as a child, so list order matches child order,
     * which the digest and verify loops rely on.
     */
    public Reference addReference(String uri, String type, String id, String digestAlgorithm) {
        Reference ref = new Reference(m_signature, digestAlgorithm, id, uri, type);
        m_references.addElement(ref);
        m_element.appendChild(ref.getElement());
        return ref;
    }

    public void digestReferences() {
        // Each reference computes its digest in the order it was added.
        for (Enumeration e = m_references.elements(); e.hasMoreElements(); ) {
            ((Reference) e.nextElement()).digest();
        }
    }

    /**
     * Each reference adds its own status entry; stops at the first failure when the signature
     * exits on failure.
     */
    public boolean verifyReferences(Status status) {
        // Stays true only if every reference visited verifies.
        boolean retval = true;
        for (Enumeration e = m_references.elements(); e.hasMoreElements(); ) {
            if (!((Reference) e.nextElement()).verify(status)) {
                retval = false;
                // Example: three references, the second failing. With exit-on-failure the loop
                // makes two verify calls, so only two status entries are added. Without it all
                // three run. Both return false.
                if (m_signature.isExitOnFailure()) {
                    break;
                }
            }
        }
        return retval;
    }

    public final String getId() {
        return m_Id;
    }

    public Element getElement() {
        return m_element;
    }

    public static final String getTagName() {
        return TAG_NAME;
    }
}
