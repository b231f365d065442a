package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This is class represents the Transforms element in the XML Digital
 * Signatures spec (see <a href='http://www.w3.org/TR/xmldsig-core'>http://www.w3.org/TR/xmldsig-core</a>).</p>
 *
 *
 */
public class Transforms {
    private static final String TAG_NAME = "Transforms";
    private Vector m_tranformList = new Vector();
    private Document m_doc = null;
    private String m_namespacePrefix = null;
    private Element m_element = null;


    /**
     * <p>Constructs an object representing the object described by an XML element.
     *
     * @param ele the XML element describing the Transforms object caller wants to represent
     * @throws IllegalArgumentException ele is not the DOM representation
     *    of the calling class
     */
    public Transforms(Element ele) {
        Node aNode;
        NodeList nodeList;

        if (!Transforms.getTagName().equals(ele.getLocalName())) {
            throw new IllegalArgumentException("Element tag tag shoud be \"" + Transforms.getTagName()
                + "\", not \"" + ele.getLocalName()
                + "\"");
        }

        if (!Signature.getNamespaceURI().equals(ele.getNamespaceURI())) {
            throw new IllegalArgumentException("Element namespace should be in \"" + Signature.getNamespaceURI()
                + "\" name space, not \"" + ele.getNamespaceURI()
                + "\"");
        }

        nodeList = ele.getChildNodes();

        for (int i = 0, len = nodeList.getLength(); i < len; i++) {
            aNode = nodeList.item(i);
            if (!(aNode instanceof Element &&
                    Signature.getNamespaceURI().equals(aNode.getNamespaceURI()))) {
                continue;
            }
            if (Transform.getTagName().equals(aNode.getLocalName())) {
                m_tranformList.add(new Transform((Element)aNode));
            }

        }

        if (m_tranformList.isEmpty()) {
            throw new IllegalStateException(
                "Transforms must specify at least one Transform");
        }
        m_element = ele;
    }

    /**
     * <p>Constructs an Transforms element which represents the
     * empty Transforms object.</p>
     */
    public Transforms(Document doc, String namespacePrefix) {
        this(doc, namespacePrefix, null);
    }
    public Transforms(Document doc, String namespacePrefix, TransformAlgorithm[] transforms) {
        m_doc = doc;
        m_namespacePrefix = namespacePrefix;
        m_element = DOMUtils.createElement(m_doc,
            Signature.getNamespaceURI(), m_namespacePrefix, Transforms.getTagName());

        if (transforms != null) {
            for (int i = 0; i <transforms.length; ++i) {
                addTransform(transforms[i]);
            }
        }
    }

    /**
     * Add Transform to Transforms.
     * @param transform indicates the algorithm to be used when
     *     create an instance of Transform
     * @return Newly created Transform
     */
    public Transform addTransform(TransformAlgorithm transform) {
        Transform t = new Transform(m_doc, m_namespacePrefix, transform);

        m_tranformList.addElement(t);
        m_element.appendChild(t.getElement());

        return t;
    }


    public final Enumeration getTransforms() {
        return m_tranformList.elements();
    }

    public static final String getTagName() {
        return TAG_NAME;
    }

    /**
     * <p>Finds a Transform object in this Transforms object
     * which equals the supplied transform. </p>
     *
     * @return the Transform object which equals the supplied
     *     transform or null if such a transform could not
     *     be found
     * @param transform the Transform object which is to be
     *     searched for
     */

    private Transform findTransform(Transform transform) {
        Enumeration e = m_tranformList.elements();
        Transform myTransform;

        while(e.hasMoreElements()) {
            myTransform = (Transform) e.nextElement();
            if(myTransform.equals(transform)) {
                return myTransform;
            }
        }
        return null;
    }

    /**
     * <p>Returns an XML element which represents this object
     *
     * @return the DOM representing this object
     */
    public Element getElement() {
        return m_element;
    }

    /**
     * <p>Tests another Transforms object to see if it describes the
     * the same list of Transform objects in the same order. Deeper tests such
     * as honoring of relocation (xml:base) attributes are
     * not performed</p>
     *
     * @return true if both lists hold equal Transform objects in the
     *    same order, otherwise false
     */
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Transforms)) {
            return false;
        }

        {
            Transforms other = (Transforms)obj;
            Enumeration e1;
            Enumeration e2;

            if (m_tranformList.size() != other.m_tranformList.size()) {
                return false;
            }

            e1 = m_tranformList.elements();
            e2 = other.m_tranformList.elements();
            for (; e1.hasMoreElements(); ) {
                if (!((Transform)e1.nextElement()).equals(e2.nextElement())) {
                    return false;
                }
            }

        }
        return true;

    }
}
