package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.DN;
import com.hp.security.xml.common.util.DOMUtils;

import java.math.BigInteger;
import java.security.Principal;

import javax.xml.parsers.DocumentBuilderFactory;

public class X509IssuerSerial {
    private static final String TAG_NAME = "X509IssuerSerial";
    private Principal m_X509IssuerName;
    private BigInteger m_X509SerialNumber;
    private org.w3c.dom.Element m_node;

    /**
     * Validation and namespace settings only matter for parsing; the document is built empty and
     * used only to create nodes. A configuration failure is raised as an Error.
     */
    private static synchronized org.w3c.dom.Document newDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        javax.xml.parsers.DocumentBuilder builder = null;
        try
        {
            builder = factory.newDocumentBuilder();
        }
        catch(javax.xml.parsers.ParserConfigurationException e)
        {
            throw new java.lang.Error("Failure in initializer\n " + e.getMessage());
        }
        ;
        org.w3c.dom.Document aDocument = builder.newDocument();
        return aDocument;
    }

    public X509IssuerSerial(org.w3c.dom.Element xmlNode) {
        super();
        // Deep clone kept for insertAt, taken before the tag name and namespace are checked.
        m_node = (org.w3c.dom.Element)xmlNode.cloneNode(true);
        org.w3c.dom.Element elt = xmlNode;
        if (!TAG_NAME.equals(elt.getLocalName()))
            throw new java.lang.IllegalArgumentException(TAG_NAME + " tag name should be " + TAG_NAME);
        if (!com.hp.security.xml.dsig.Signature.getNamespaceURI().equals(elt.getNamespaceURI()))
            throw new java.lang.IllegalArgumentException(TAG_NAME + " tag name should be in the " + com.hp.security.xml.dsig.Signature.getNamespaceURI() + " name space" + " and not " + elt.getNamespaceURI());
        // The wildcard collects all descendants in the signature namespace; the two needed
        // children are then picked by name.
        org.w3c.dom.NodeList children = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "*");
        org.w3c.dom.Element xnameXyz = (org.w3c.dom.Element)DOMUtils.getFromList("X509IssuerName", children);
        // An empty X509IssuerName has no first child and fails with NullPointerException.
        m_X509IssuerName = new DN(xnameXyz.getFirstChild().getNodeValue());
        org.w3c.dom.Element serialNumber = (org.w3c.dom.Element)DOMUtils.getFromList("X509SerialNumber", children);
        // The serial must be decimal text, otherwise BigInteger throws NumberFormatException.
        m_X509SerialNumber = new BigInteger(serialNumber.getFirstChild().getNodeValue());
    }

    public X509IssuerSerial(Principal issuerName, BigInteger serialNumber) {
        super();
        org.w3c.dom.Document doc = newDocument();
        this.m_X509IssuerName = issuerName;
        this.m_X509SerialNumber = serialNumber;
        m_node = doc.createElementNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), TAG_NAME);
        org.w3c.dom.Element subnode = doc.createElementNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509IssuerName");
        subnode.appendChild(doc.createTextNode(issuerName.getName()));
        m_node.appendChild(subnode);
        // Written in decimal, matching what the parsing constructor expects.
        org.w3c.dom.Text value = doc.createTextNode(serialNumber.toString());
        subnode = doc.createElementNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509SerialNumber");
        subnode.appendChild(value);
        m_node.appendChild(subnode);
    }

    public Principal getX509IssuerName() {
        return m_X509IssuerName;
    }

    public BigInteger getX509SerialNumber() {
        BigInteger serial = new BigInteger(m_X509SerialNumber.toByteArray());
        return serial;
    }

    public org.w3c.dom.Element insertAt(org.w3c.dom.Element dest) {
        return DOMUtils.insertAt(dest, m_node);
    }

    public java.lang.String getTagName() {
        return TAG_NAME;
    }

    public String getType() {
        // Namespace URI and tag name are joined with no separator.
        return com.hp.security.xml.dsig.Signature.getNamespaceURI() + TAG_NAME;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof X509IssuerSerial) {
            X509IssuerSerial other = (X509IssuerSerial)obj;
            // A null name or serial on either side is skipped, so only the parts both objects have
            // are compared. Two objects with nothing set are equal.
            if (m_X509IssuerName != null && other.m_X509IssuerName != null)
            {
                if (!m_X509IssuerName.equals(other.m_X509IssuerName))
                    return false;
            }
            if (m_X509SerialNumber != null && other.m_X509SerialNumber != null)
            {
                if (!m_X509SerialNumber.equals(other.m_X509SerialNumber))
                    return false;
            }
            return true;
        } else
            return false;
    }

}
