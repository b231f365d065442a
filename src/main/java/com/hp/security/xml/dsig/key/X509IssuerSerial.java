/*
 * Holds an issuer distinguished name and a certificate serial number together with an XML element
 * carrying them. It is built either by parsing an X509IssuerSerial element or from the two values.
 * Parsing reads the X509IssuerName text into a DN and the X509SerialNumber text as a decimal
 * integer. The value constructor writes the same two children into a fresh document, so insertAt
 * has an element to write either way.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.DN;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import java.math.BigInteger;
import java.security.Principal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class X509IssuerSerial {
    private static final String TAG_NAME = "X509IssuerSerial";
    private Principal m_X509IssuerName;
    private BigInteger m_X509SerialNumber;
    private Element m_node;

    /**
     * Creates a new validating, namespace-aware document on each call; a parser configuration
     * failure becomes an Error.
     */
    private static synchronized Document newDocument() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        DocumentBuilder builder = null;
        try
        {
            builder = factory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
            throw new Error("Failure in initializer\n " + e.getMessage());
        }
        return builder.newDocument();
    }

    public X509IssuerSerial(Element elt) {
        super();
        // Deep clone kept for insertAt, independent of later edits to the caller's element.
        m_node = (Element)elt.cloneNode(true);
        if (!TAG_NAME.equals(elt.getLocalName()))
            throw new IllegalArgumentException(TAG_NAME + " tag name should be " + TAG_NAME);
        if (!Signature.getNamespaceURI().equals(elt.getNamespaceURI()))
            throw new IllegalArgumentException(TAG_NAME + " tag name should be in the " + Signature.getNamespaceURI() + " name space" + " and not " + elt.getNamespaceURI());
        // The wildcard selects every descendant in the signature namespace; both named children
        // must be among them and must have a child node holding the text.
        NodeList children = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "*");
        Element issuerName = (Element)DOMUtils.getFromList("X509IssuerName", children);
        m_X509IssuerName = new DN(issuerName.getFirstChild().getNodeValue());
        Element serialNumber = (Element)DOMUtils.getFromList("X509SerialNumber", children);
        // Parsed as a decimal integer, so "12345" gives 12345, while text with non-digit
        // characters throws NumberFormatException.
        m_X509SerialNumber = new BigInteger(serialNumber.getFirstChild().getNodeValue());
    }

    public X509IssuerSerial(Principal issuerName, BigInteger serialNumber) {
        super();
        Document doc = newDocument();
        this.m_X509IssuerName = issuerName;
        this.m_X509SerialNumber = serialNumber;
        m_node = doc.createElementNS(Signature.getNamespaceURI(), TAG_NAME);
        Element subnode = doc.createElementNS(Signature.getNamespaceURI(), "X509IssuerName");
        // The issuer is written as the principal's getName text, and the serial below as its
        // decimal toString, which the parsing constructor reads back.
        subnode.appendChild(doc.createTextNode(issuerName.getName()));
        m_node.appendChild(subnode);
        Text value = doc.createTextNode(serialNumber.toString());
        subnode = doc.createElementNS(Signature.getNamespaceURI(), "X509SerialNumber");
        subnode.appendChild(value);
        m_node.appendChild(subnode);
    }

    public Principal getX509IssuerName() {
        return m_X509IssuerName;
    }

    public BigInteger getX509SerialNumber() {
        // Returns a new instance of equal value, rebuilt from its two's-complement bytes.
        return new BigInteger(m_X509SerialNumber.toByteArray());
    }

    public Element insertAt(Element dest) {
        return DOMUtils.insertAt(dest, m_node);
    }

    public String getTagName() {
        return TAG_NAME;
    }

    public String getType() {
        // The namespace URI and tag name are joined with no separator between them.
        return Signature.getNamespaceURI() + TAG_NAME;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof X509IssuerSerial) {
            X509IssuerSerial other = (X509IssuerSerial)obj;
            // A field that is null on either side is skipped rather than treated as a mismatch.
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
