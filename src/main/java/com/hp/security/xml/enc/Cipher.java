/*
 * Builds DOM elements for XML Encryption and XML Signature markup and finds encryption elements in
 * existing trees. newInstance sets the prefixes to "enc" and "ds" and gives each instance its own
 * empty, validating, namespace-aware Document. Each create method turns a tag name into a
 * qualified name from those prefixes and calls createElementNS on that document. The new elements
 * therefore belong to getDocument() and must be imported or adopted before they go into another
 * document. The static find and findFirst search any subtree by local name within the 2001/04
 * encryption namespace URI.
 */
package com.hp.security.xml.enc;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the class to help users to programly create and modify Encrypted object like
 * CipherData, CipherValue, etc.
 */

public class Cipher {
    
    private static final String XMLNS_ENCRYPTION_2001_04 = "http://www.w3.org/2001/04/xmlenc#";
    private static final String XMLNS_DSIG_2000_09 =
        "http://www.w3.org/2000/09/xmldsig#";
    private static final String XMLNS_ATTR_NAME = "xmlns";
    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
    private static final String ATTR_ID_NAME = "Id";
    
    private String m_Id = null;
    private String m_namespacePrefix = null;
    private String m_namespacePrefixDsig = "ds"; // the default namespace prefix
    private Element m_element = null;
    private Document m_doc = null;

    /**
     * Synchronized and static, but each call builds a new factory and returns a new empty
     * document. A parser configuration failure is rethrown as an Error, so callers get no checked
     * exception.
     */
    private static synchronized Document newDocument() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(true);
        dbf.setNamespaceAware(true);
        DocumentBuilder db =  null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new Error("Failure in initializer\n " + e.getMessage());
        }

        return db.newDocument();
    }
    public final String getId()
    {
        return m_Id;
    }
    
    public final String getNamespacePrefix() {
        return m_namespacePrefix;
    }
    
    public final String getNamespacePrefixDsig() {
        return m_namespacePrefixDsig;
    }

    /**
     * Find out all nodes with the given name
     */
    public static final NodeList find(Node node, String name)
    {
        // Matches by local name and namespace URI, not by the written prefix. So an element named
        // xenc:CipherData and one named enc:CipherData are both found for "CipherData". The
        // descendant-or-self axis includes the start node itself.
        String xpath = "descendant-or-self::*[local-name()=\"" +  name +
        "\" and namespace-uri()=\"" + Cipher.getNamespaceURI() + "\"]";
        
        NodeList nl = null;
        try {
            nl = XPathAPI.selectNodeList(node, xpath);
        } catch(TransformerException ex) {
            System.err.println(ex.getMessage());
            return null;
        }

        return nl;
    }


    /**
     * Constructor
     * @param namespacePrefix The namespace prefix of xenc tags, could be null for default namespace
     * @param namespacePrefixDsig The namespace prefix of dsig tags, should not be null nor empty
     */
    private Cipher(String namespacePrefix, String namespacePrefixDsig)  {
        
        // A null or all-blank xenc prefix leaves m_namespacePrefix null, which later makes
        // elements use the default namespace with a bare "xmlns" declaration.
        if(namespacePrefix != null) {
            namespacePrefix = namespacePrefix.trim();
            if(namespacePrefix.length() > 0) {
                m_namespacePrefix = namespacePrefix;
            }
        }
        
        String trimmedPrefixDsig = namespacePrefixDsig.trim();

        // The dsig prefix replaces the default "ds" only when its trimmed value is non-empty.
        if(!DOMUtils.isEmpty(namespacePrefixDsig)) {
            if(!DOMUtils.isEmpty(trimmedPrefixDsig)) {
                m_namespacePrefixDsig = trimmedPrefixDsig;
            }
        }
               
        m_doc = Cipher.newDocument();
    }
    
    public static Cipher newInstance() {
        return new Cipher("enc", "ds");
    }

    /**
     * Returns the first match in document order, or null when find fails or finds nothing.
     */
    public static final Element findFirst(Node node, String name) {

        Element result = null;
        NodeList nodes = Cipher.find(node, name);
        if(nodes != null && nodes.getLength() >= 1) {
            result = (Element)nodes.item(0);
        }
        
        return result;
    }
    
    public static final String getNamespaceURI() {
        return Cipher.XMLNS_ENCRYPTION_2001_04;
    }
    
    /**
     * With prefix "enc", "CipherData" becomes "enc:CipherData". With a null prefix the name is
     * returned unchanged.
     */
    public final String createTagWithNamespacePrefix(String originalTagName) {
        if(m_namespacePrefix == null) {
            return originalTagName;
        }
        return m_namespacePrefix + ":" + originalTagName;
    }

    public final String createTagWithNamespacePrefixDsig(String originalTagName) {
        if(m_namespacePrefixDsig == null) {
            return originalTagName;
        }
        return m_namespacePrefixDsig + ":" + originalTagName;
    }

    /**
     * Gives "xmlns:enc" for prefix "enc" and plain "xmlns" when there is no prefix. The result is
     * used as the qualified name of a namespace declaration attribute.
     */
    public final String getNamespaceAttributeName() {
        if(m_namespacePrefix == null) {
            return XMLNS_ATTR_NAME;
        }
        return XMLNS_ATTR_NAME + ":" + m_namespacePrefix;
    }

    /**
     * Always prefixed, because m_namespacePrefixDsig falls back to "ds" rather than null.
     */
    public final String getNamespaceAttributeNameDsig() {
        return XMLNS_ATTR_NAME + ":" + m_namespacePrefixDsig;
    }

    /**
     * Create an element node with the given tag name in the xenc namespace
     */
    public Element createElement(String tagName) {
        // Adds no xmlns attribute, so the prefix must be declared by an ancestor or at
        // serialization.
        return m_doc.createElementNS(getNamespaceURI(), 
                                    createTagWithNamespacePrefix(tagName));
    }

    /**
     * Create an element node with the given tag name in the xenc namespace,
     * declaring both the dsig and the xenc namespace on it
     */
    public Element createElementWithNS(String tagName) {
        Element el = m_doc.createElementNS(getNamespaceURI(), 
                createTagWithNamespacePrefix(tagName));        
        // createElementNS does not add namespace declarations by itself, so both bindings are
        // declared here and the element carries them when serialized alone.
        el.setAttributeNS(XMLNS_NAMESPACE, getNamespaceAttributeNameDsig(), Signature.getNamespaceURI());
        el.setAttributeNS(XMLNS_NAMESPACE, getNamespaceAttributeName(), getNamespaceURI());
        return el;
    }
    
    /**
     * Same declarations as createElementWithNS, but the element itself is in the signature
     * namespace with the dsig prefix.
     */
    public Element createElementWithNSInDsig(String tagName) {
        Element el = m_doc.createElementNS(Signature.getNamespaceURI(), 
                createTagWithNamespacePrefixDsig(tagName));        
        el.setAttributeNS(XMLNS_NAMESPACE, getNamespaceAttributeNameDsig(), Signature.getNamespaceURI());
        el.setAttributeNS(XMLNS_NAMESPACE, getNamespaceAttributeName(), getNamespaceURI());
        return el;
    }

    
    /**
     * Signature-namespace counterpart of createElement, with no namespace declarations added.
     */
    public Element createElementInSig(String tagName) {
        return m_doc.createElementNS(Signature.getNamespaceURI(), 
                createTagWithNamespacePrefixDsig(tagName));        
    }

    /**
     * The document that owns every element these methods create.
     */
    public Document getDocument() {
        return m_doc;
    }

    public String[] getIdNames() {
        return null;
    }
    
    public String getIdNamespaceURI() {
        return null;
    }

    public String getIdNamespacePrefix() {
        return null;
    }
}
