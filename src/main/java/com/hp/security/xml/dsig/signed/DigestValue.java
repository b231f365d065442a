/*
 * Holds a digest as a Base64Binary and, for most constructors, a DigestValue element whose text is
 * that value's string form. The value can come from an element's text, from raw bytes, or from
 * another DigestValue, with the element made in a document, through a Signature or through a
 * Cipher. The tag checks and the elements built here use getMyTagName(), which subclasses can
 * override. toString() and equals() both go through the Base64Binary.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.common.types.Base64Binary;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.enc.Cipher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DigestValue {

    public static final String TAG_NAME = "DigestValue";

    private Base64Binary value = null;
    private Element m_element = null;

    public DigestValue(Element ele) {
        if (ele == null) {
            throw new IllegalArgumentException("Element is null");
        }
        // Only the local name is checked here; the namespace is not.
        if (!ele.getLocalName().equals(getMyTagName())) {
            throw new IllegalArgumentException("expected element \"" + getMyTagName() + "\"");
        }

        // The value is read from the first child node only.
        Node txtValue = ele.getFirstChild();
        if (txtValue == null) {
            throw new IllegalStateException(getMyTagName() + " is an emply element");
        }
        String str = txtValue.getNodeValue();
        if (str == null) {
            throw new IllegalStateException("Child node of "+getMyTagName()+" has no value");
        }

        value = new Base64Binary(str);
        m_element = ele;
    }

    /**
     * No element is built, so getElement() returns null for objects made this way.
     */
    public DigestValue(byte[] digestValue) {
        if  (digestValue == null) {
            throw new IllegalArgumentException("Constructor parameter describing byte array is null");
        }
        value = new Base64Binary(digestValue);
    }

    public DigestValue(Document referecedDoc, byte[] digestValue ) {
        if  (digestValue == null) {
            throw new IllegalArgumentException("Constructor parameter describing byte array is null");
        }

        value = new Base64Binary(digestValue);
        m_element = referecedDoc.createElementNS(Signature.getNamespaceURI(), getMyTagName() );
        // value must be assigned before this line, because toString() reads it to produce the
        // text.
        m_element.appendChild(referecedDoc.createTextNode(toString()));
    }

    public DigestValue(Signature signature, byte[] digestValue  ) {

        if  (digestValue == null) {
            throw new IllegalArgumentException("Constructor parameter describing byte array is null");
        }

        value = new Base64Binary(digestValue);
        m_element = signature.createElement(getMyTagName());
        m_element.appendChild(m_element.getOwnerDocument().createTextNode(toString()));
    }

    public DigestValue(Signature signature, DigestValue dvObj ) {
        if  (dvObj == null) {
            throw new IllegalArgumentException("Constructor parameter that points to a digest value object is null");
        }
        // The same Base64Binary instance is shared with dvObj, not copied.
        value = dvObj.value;
        m_element = signature.createElement(getMyTagName());
        m_element.appendChild(m_element.getOwnerDocument().createTextNode(toString()));
    }

    public DigestValue(Cipher cipher, DigestValue dvObj ) {
        if  (dvObj == null) {
            throw new IllegalArgumentException("Constructor parameter that points to a digest value object is null");
        }
        value = dvObj.value;
        m_element = cipher.createElementInSig(getMyTagName());
        m_element.appendChild(m_element.getOwnerDocument().createTextNode(toString()));
    }

    protected String getMyTagName() {
        return TAG_NAME;
    }

    public static String getTagName() {
        return TAG_NAME;
    }
    /**
     * Builds a new element in the parent's document and namespace instead of reusing m_element, so
     * it works even for objects created without an element.
     */
    public Element insertAt(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element elem = doc.createElementNS(parent.getNamespaceURI(), getMyTagName() );
        elem.appendChild(doc.createTextNode(toString()));
        parent.appendChild(elem);
        return elem;
    }

    public Base64Binary getValue() {
        return value;
    }

    public Element getElement() {
        return m_element;
    }

    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and gives false.
        if (!(obj instanceof DigestValue)) {
            return false;
        }
        DigestValue myObj = (DigestValue) obj;

        if (!DigestValue.getTagName().equals(getTagName())) {
            return false;
        }

        return getValue().equals(myObj.getValue());
    }

    public final String toString() {
        return getValue().toString();
    }
}
