/*
 * Reads an X509Data element in the signature namespace into an X509Certificate whose certificate
 * accessors forward to the first certificate of the chain it carries. The constructor clones the
 * element and collects every X509Certificate descendant. orderChain puts them in order, lowest
 * certificate first. It then reads at most one issuer-serial, SKI and subject name, and keeps the
 * CRL text. checkConsistencyAndPopulate requires the declared issuer-serial and subject name to
 * match that first certificate, then replaces them with values taken from it. Without any
 * certificate only the declared values remain, so serial, issuer and subject getters still answer
 * while the forwarding getters need a chain.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.DN;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class X509Data extends X509Certificate {
    private static final String TAG_NAME = "X509Data";

    private X509IssuerSerial m_X509IssuerSerial = null;
    private String m_X509SKI = null;
    /**
     * Holds the DN parsed from the element until a certificate is present, then the certificate's
     * own subject Principal.
     */
    private Principal m_X509SubjectName = null;
    /**
     * Ordered so that each certificate is issued by the one after it; index 0 is the certificate
     * the getters forward to, and the field is null when the element held no certificate.
     */
    private X509CertificateElement[] m_X509Chain = null;
    private String m_X509CRL = null;
    private PublicKey m_publicKey;
    /**
     * Deep copy of the source element, which insertAt writes out in place of anything rebuilt from
     * parsed values.
     */
    private Element m_node;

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

    /**
     * Constructor
     */
    public X509Data(Element elt)
        throws CertificateException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        // Cloned deeply so later edits to the caller's element do not change what insertAt writes.
        m_node = (Element)elt.cloneNode(true);
        if (!TAG_NAME.equals(elt.getLocalName()))
            throw new IllegalArgumentException(TAG_NAME + " tag name should be " + TAG_NAME);
        if (!Signature.getNamespaceURI().equals(elt.getNamespaceURI()))
            throw new IllegalArgumentException(TAG_NAME + " tag name should be in the " + Signature.getNamespaceURI() + " name space" + " and not " + elt.getNamespaceURI());
        boolean hasSomethingBesidesUnSupportedOnes = false;
        /** X509Certificate **/
        NodeList nodes = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "X509Certificate");
        Node node = DOMUtils.getFromList("X509Certificate", nodes);
        if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE))
        {
            // Every X509Certificate descendant, at any depth, goes into the chain; for the three
            // elements below a second occurrence throws instead.
            m_X509Chain = getX509Chain(nodes);
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509IssuerSerial **/
        nodes = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "X509IssuerSerial");
        if (nodes.getLength() > 1)
            throw new IllegalArgumentException("Multiple " + "X509IssuerSerial" + " is not implemented");
        node = DOMUtils.getFromList("X509IssuerSerial", nodes);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
            m_X509IssuerSerial = new X509IssuerSerial((Element)node);
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509SKI: X.509 Subject Key Identifier **/
        nodes = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "X509SKI");
        if (nodes.getLength() > 1)
            throw new IllegalArgumentException("Multiple " + "X509SKI" + " is not implemented");
        node = DOMUtils.getFromList("X509SKI", nodes);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
            // The SKI is the value of the element's first child node, so the element must have a
            // child.
            m_X509SKI = node.getFirstChild().getNodeValue();
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509SubjectName **/
        nodes = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "X509SubjectName");
        if (nodes.getLength() > 1)
            throw new IllegalArgumentException("Multiple " + "X509SubjectName" + " is not implemented");
        node = DOMUtils.getFromList("X509SubjectName", nodes);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
            // Parsed into a DN so checkConsistencyAndPopulate can compare it with the
            // certificate's subject.
            m_X509SubjectName = new DN(node.getFirstChild().getNodeValue());
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /* X509CRL: A PKIX standard CRL (Not suppoorted yet) */
        nodes = elt.getElementsByTagNameNS(Signature.getNamespaceURI(), "X509CRL");
        // Unlike the three elements above there is no count check here, and the CRL text is only
        // stored.
        node = DOMUtils.getFromList("X509CRL", nodes);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
            m_X509CRL = node.getFirstChild().getNodeValue();
            hasSomethingBesidesUnSupportedOnes = true;
        }
        // Runs last because it needs both the ordered chain and all declared values.
        checkConsistencyAndPopulate();
    }

    /**
     * Checks if consistent, and populates by
     * default values for the issuer serial and subject name
     * but does nothing about the CRl, which is not supported yet
     */
    private void checkConsistencyAndPopulate() {
        // With no certificate the declared values stay exactly as parsed, possibly null.
        if (getMainX509Cert() == null)
            return ;
        // X509IssuerSerial.equals skips fields that are null on either side, so only the declared
        // parts are compared against this derived value.
        X509IssuerSerial issuerSerial = new X509IssuerSerial(getMainX509Cert().getIssuerDN(), getMainX509Cert().getSerialNumber());
        if (m_X509IssuerSerial != null && !m_X509IssuerSerial.equals(issuerSerial))
            throw new IllegalArgumentException("Main Certificate has different serial number and issuer name combination");
        // The derived value replaces the declared one even when they match, so getSerialNumber and
        // getIssuerDN report the certificate's values whenever one exists.
        m_X509IssuerSerial = issuerSerial;
        Principal mainX509Name = getMainX509Cert().getSubjectDN();
        // The certificate's subject is rebuilt as a DN so the comparison uses DN.equals against
        // the name parsed from the element.
        DN declaredName = new DN(mainX509Name.getName());
        if (m_X509SubjectName != null && !declaredName.equals(m_X509SubjectName))
            throw new IllegalArgumentException("Main Certificate has name '" + mainX509Name.getName() + "'" + " while declared name in <" + "XML509SubjectName" + "> is '" + m_X509SubjectName.getName() + "'.");
        else
            m_X509SubjectName = mainX509Name;
    }

    private X509CertificateElement[] getX509Chain(NodeList nodes)
        throws CertificateException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        int len = nodes.getLength();
        Vector certs = new Vector(len);
        if (len <= 0)
            throw new IllegalArgumentException("the given list should have at least one item");
        // Each node is cast to Element and parsed in document order; orderChain then rearranges
        // them.
        for (int i = 0; i < len; i++)
        {
            Element aNode = (Element)nodes.item(i);
            certs.add(new X509CertificateElement(aNode));
        }

        Vector chain = orderChain(certs);
        int chainLen = chain.size();
        X509CertificateElement[] ce = new X509CertificateElement[chainLen];
        for (int i = 0; i < chainLen; i++)
            ce[i] = (X509CertificateElement)chain.elementAt(i);
        return ce;
    }

    private Vector orderChain(Vector certs)
        throws NoSuchProviderException, NoSuchAlgorithmException {
        Vector result = new Vector();
        // The first certificate in document order seeds the chain. The rest are either appended as
        // issuers of its end or prepended as certificates issued by its head.
        result.addElement(certs.remove(0));
        int at = 0;
        // append every certificate that continues the chain from its current end
        while (at < certs.size()) {
            // isLink(last, candidate) holds when candidate's key verifies last, so candidate is
            // last's issuer. After an append the scan restarts at zero, since a certificate passed
            // over may issue the new end.
            if (isLink((X509CertificateElement)result.lastElement(), (X509CertificateElement)certs.elementAt(at))) {
                result.add(certs.remove(at));
                at = 0;
            }
            else
                at++;
        }
        // prepend the remaining certificates in front of the chain's head
        int remaining = certs.size();
        int leftToPrepend = remaining;
        // Example: given B, A, C where B issued A and C issued B, the seed is B and the forward
        // scan appends C, giving [B, C] with A left over. This loop finds that B's key verifies A
        // and prepends it, giving [A, B, C].
        for (int i = 0; i < remaining; i++) {
            X509CertificateElement first = (X509CertificateElement)result.firstElement();
            boolean handled = false;
            // Only the first leftToPrepend entries are scanned, which tracks the shrinking size of
            // certs.
            for (int j = 0; j < leftToPrepend; j++) {
                if (isLink((X509CertificateElement)certs.elementAt(j), first)) {
                    result.add(0, certs.remove(j));
                    leftToPrepend--;
                    handled = true;
                    break;
                }
            }

            // Each pass must prepend one certificate, so a leftover that neither extends nor
            // precedes the chain, such as an unrelated certificate or a second branch, rejects the
            // whole input.
            if (!handled)
                throw new IllegalArgumentException(" the given certificate list cannot be ordered as a chain\n" + "a set of certificate other than a chain is not currently supported");
        }
        // After remaining successful passes certs is empty, so this only guards the counting
        // above.
        if (certs.size() > 0)
            throw new Error("the entire certificate set should have been handled , but it is not! Bug");
        return result;
    }

    /**
     * True when next's signature verifies under current's public key, meaning current issued next.
     * Certificate, signature and key failures mean no link, while a missing provider or algorithm
     * propagates and aborts construction.
     */
    private boolean isLink(X509CertificateElement next, X509Certificate current)
        throws NoSuchProviderException, NoSuchAlgorithmException {
        try {
            next.verify(current.getPublicKey());
            return true;
        }
        catch (CertificateException e) {
            return false;
        }
        catch (SignatureException e) {
            return false;
        }
        catch (InvalidKeyException e) {
            return false;
        }
    }

    /**
     * Index 0 is the lowest certificate of the ordered chain; null when the element held no
     * certificate.
     */
    private X509CertificateElement getMainX509Cert() {
        if (m_X509Chain == null)
            return null;
        else
            return m_X509Chain[0];
    }

    public Certificate[] getCertificateChain() {
        // Returns the internal array itself, lowest certificate first, or null without
        // certificates.
        return m_X509Chain;
    }

    public void checkValidity()
        throws CertificateExpiredException, 
            CertificateNotYetValidException {
        // Checks every certificate in the chain, not only the main one; the first expired or
        // not-yet-valid one throws.
        for (int i = 0; i < m_X509Chain.length; i++)
            m_X509Chain[i].checkValidity();
    }

    public void checkValidity(Date d)
        throws CertificateExpiredException, 
            CertificateNotYetValidException {
        for (int i = 0; i < m_X509Chain.length; i++)
            m_X509Chain[i].checkValidity(d);
    }

    /**
     * This and the forwarding methods below need a certificate, since getMainX509Cert yields null
     * without one.
     */
    public int getVersion() {
        return getMainX509Cert().getVersion();
    }

    public BigInteger getSerialNumber() {
        // Taken from the issuer-serial, so it also answers when only an X509IssuerSerial element
        // was given.
        return m_X509IssuerSerial.getX509SerialNumber();
    }

    public Principal getIssuerDN() {
        return m_X509IssuerSerial.getX509IssuerName();
    }

    public Principal getSubjectDN() {
        // The declared DN when there is no certificate, otherwise the certificate's subject.
        return m_X509SubjectName;
    }

    public Date getNotAfter() {
        return getMainX509Cert().getNotAfter();
    }

    public Date getNotBefore() {
        return getMainX509Cert().getNotBefore();
    }

    public byte[] getTBSCertificate()
        throws CertificateEncodingException {
        return getMainX509Cert().getTBSCertificate();
    }

    public byte[] getSignature() {
        return getMainX509Cert().getSignature();
    }

    public String getSigAlgName() {
        return getMainX509Cert().getSigAlgName();
    }

    public String getSigAlgOID() {
        return getMainX509Cert().getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return getMainX509Cert().getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return getMainX509Cert().getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return getMainX509Cert().getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return getMainX509Cert().getKeyUsage();
    }

    public Set getCriticalExtensionOIDs() {
        return getMainX509Cert().getCriticalExtensionOIDs();
    }

    public PublicKey getPublicKey() {
        // Unlike the other forwarding methods, this yields null rather than failing when there is
        // no certificate.
        return getMainX509Cert() != null ? getMainX509Cert().getPublicKey() : null;
    }

    public int getBasicConstraints() {
        return getMainX509Cert().getBasicConstraints();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return getMainX509Cert().hasUnsupportedCriticalExtension();
    }

    public byte[] getEncoded()
        throws CertificateEncodingException {
        return getMainX509Cert().getEncoded();
    }

    public Set getNonCriticalExtensionOIDs() {
        return getMainX509Cert().getNonCriticalExtensionOIDs();
    }

    public String toString() {
        // Without a certificate, the declared subject name and SKI are shown instead.
        if (getMainX509Cert() == null)
            return TAG_NAME + ": subject name " + m_X509SubjectName + ", SKI " + m_X509SKI;
        return getMainX509Cert().toString();
    }

    public void verify(PublicKey key)
        throws CertificateException, SignatureException, 
            InvalidKeyException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        // Verifies only the main certificate, not the links above it in the chain.
        getMainX509Cert().verify(key);
    }

    public void verify(PublicKey key, String sigProvider)
        throws CertificateException, SignatureException, 
            InvalidKeyException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        getMainX509Cert().verify(key, sigProvider);
    }

    public byte[] getExtensionValue(String oid) {
        return getMainX509Cert().getExtensionValue(oid);
    }

    public Element insertAt(Element dest) {
        return DOMUtils.insertAt(dest, m_node);
    }

    public String getTagName() {
        return TAG_NAME;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof X509Data) {
            return false;
        } else
            return false;
    }

    private static boolean IS_DEEP_COPY = true;

}
