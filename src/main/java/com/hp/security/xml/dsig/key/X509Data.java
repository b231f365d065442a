package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.DN;
import com.hp.security.xml.common.util.DOMUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class X509Data extends X509Certificate {
    private static final String TAG_NAME = "X509Data";

    private X509IssuerSerial m_X509IssuerSerial = null;
    private String m_X509SKI = null;
    private Principal m_X509SubjectName = null;
    private X509CertificateElement[] m_X509Chain = null;
    private String m_X509CRL = null;
    private PublicKey m_publicKey;
    private org.w3c.dom.Element m_node;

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

    /**
     * Constructor
     */
    public X509Data(org.w3c.dom.Element xmlNode)
        throws CertificateException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        // The clone is taken before any check, so insertAt later emits this element as given, not
        // the values filled in from the certificate. Edits to the caller's node after construction
        // do not reach it.
        m_node = (org.w3c.dom.Element)xmlNode.cloneNode(true);
        org.w3c.dom.Element elt = xmlNode;
        if (!TAG_NAME.equals(elt.getLocalName()))
            throw new java.lang.IllegalArgumentException(TAG_NAME + " tag name should be " + TAG_NAME);
        if (!com.hp.security.xml.dsig.Signature.getNamespaceURI().equals(elt.getNamespaceURI()))
            throw new java.lang.IllegalArgumentException(TAG_NAME + " tag name should be in the " + com.hp.security.xml.dsig.Signature.getNamespaceURI() + " name space" + " and not " + elt.getNamespaceURI());
        boolean hasSomethingBesidesUnSupportedOnes = false;
        /** X509Certificate **/
        org.w3c.dom.NodeList listXyz = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509Certificate");
        org.w3c.dom.Node xyz = DOMUtils.getFromList("X509Certificate", listXyz);
        if ((xyz != null) && (xyz.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE))
        {
            m_X509Chain = getX509Chain(listXyz);
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509IssuerSerial **/
        listXyz = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509IssuerSerial");
        if (listXyz.getLength() > 1)
            throw new java.lang.IllegalArgumentException("Multiple " + "X509IssuerSerial" + " is not implemented");
        xyz = DOMUtils.getFromList("X509IssuerSerial", listXyz);
        if (xyz != null && xyz.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            m_X509IssuerSerial = new X509IssuerSerial((org.w3c.dom.Element)xyz);
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509SKI: X.509 Subject Key Identifier **/
        listXyz = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509SKI");
        if (listXyz.getLength() > 1)
            throw new java.lang.IllegalArgumentException("Multiple " + "X509SKI" + " is not implemented");
        xyz = DOMUtils.getFromList("X509SKI", listXyz);
        if (xyz != null && xyz.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            // An empty X509SKI has no first child and fails with NullPointerException. Only the
            // first child node's text is kept.
            m_X509SKI = ((org.w3c.dom.Element)xyz).getFirstChild().getNodeValue();
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /** X509SubjectName **/
        listXyz = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509SubjectName");
        if (listXyz.getLength() > 1)
            throw new java.lang.IllegalArgumentException("Multiple " + "X509SubjectName" + " is not implemented");
        xyz = DOMUtils.getFromList("X509SubjectName", listXyz);
        if (xyz != null && xyz.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            org.w3c.dom.Element subNameNode = (org.w3c.dom.Element)xyz;
            m_X509SubjectName = new DN(subNameNode.getFirstChild().getNodeValue());
            hasSomethingBesidesUnSupportedOnes = true;
        }
        /* X509CRL: A PKIX standard CRL (Not suppoorted yet) */
        listXyz = elt.getElementsByTagNameNS(com.hp.security.xml.dsig.Signature.getNamespaceURI(), "X509CRL");
        xyz = DOMUtils.getFromList("X509CRL", listXyz);
        if (xyz != null && xyz.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            org.w3c.dom.Element crlNode = (org.w3c.dom.Element)xyz;
            // Only one CRL element is read and its text is stored as is. Extra CRL elements are
            // not rejected.
            m_X509CRL = crlNode.getFirstChild().getNodeValue();
            hasSomethingBesidesUnSupportedOnes = true;
        }
        // Must run last, after the chain and all declared values are parsed, because it compares
        // them against the main certificate.
        checkConsistencyAndPopulate();
    }

    /**
     * Checks if consistent, and populates by
     * default values for the issuer serial and subject name
     * but does nothing about the CRl, which is not supported yet
     */
    private void checkConsistencyAndPopulate() {
        // Without a certificate the declared issuer/serial and subject name stay as parsed.
        if (getMainX509Cert() == null)
            return ;
        X509IssuerSerial issuerSerial = new X509IssuerSerial(getMainX509Cert().getIssuerDN(), getMainX509Cert().getSerialNumber());
        // A declared IssuerSerial must match the main certificate's. The stored value is then
        // always the one built from the certificate.
        if (m_X509IssuerSerial != null && !m_X509IssuerSerial.equals(issuerSerial))
            throw new java.lang.IllegalArgumentException("Main Certificate has different serial number and issuer name combination");
        m_X509IssuerSerial = issuerSerial;
        Principal mainX509Name = getMainX509Cert().getSubjectDN();
        DN declaredName = new DN(mainX509Name.getName());
        // Names are compared as DN objects, but the stored subject becomes the certificate's own
        // Principal, not the declared DN.
        if (m_X509SubjectName != null && !declaredName.equals(m_X509SubjectName))
            throw new java.lang.IllegalArgumentException("Main Certificate has name '" + mainX509Name.getName() + "'" + " while declared name in <" + "XML509SubjectName" + "> is '" + m_X509SubjectName.getName() + "'.");
        else
            m_X509SubjectName = mainX509Name;
    }

    private X509CertificateElement[] getX509Chain(org.w3c.dom.NodeList listXyz)
        throws CertificateException, NoSuchProviderException, 
            NoSuchAlgorithmException {
        int len = listXyz.getLength();
        Vector certs = new java.util.Vector(len);
        if (len <= 0)
            throw new java.lang.IllegalArgumentException("the given list should have at least one item");
        for (int i = 0; i < len; i++)
        {
            // The cast holds because getElementsByTagNameNS returns only elements.
            org.w3c.dom.Element aNode = (org.w3c.dom.Element)listXyz.item(i);
            certs.add(new X509CertificateElement(aNode));
        }

        Vector chain = orderChain(certs);
        int idx = 0;
        int chainLen = chain.size();
        X509CertificateElement[] ce = new X509CertificateElement[chainLen];
        for (int i = 0; i < chainLen; i++)
            ce[idx++] = (X509CertificateElement)chain.elementAt(i);
        return ce;
    }

    /**
     * Orders so that index 0 is the certificate no other member issues, and each following entry
     * is the issuer of the one before. For example, given [B, A, C] where B issued A and C issued
     * B: the first pass builds [B, C], and the second prepends A, giving [A, B, C].
     */
    private Vector orderChain(Vector certs)
        throws NoSuchProviderException, NoSuchAlgorithmException {
        Vector result = new Vector();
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
        // Each round must move exactly one remaining certificate to the front. A certificate that
        // links to neither end makes the set unorderable and is rejected.
        for (int i = 0; i < remaining; i++) {
            X509CertificateElement first = (X509CertificateElement)result.firstElement();
            boolean handled = false;
            for (int j = 0; j < leftToPrepend; j++) {
                // Here the candidate is verified with the head's key, so it was issued by the head
                // and goes before it.
                if (isLink((X509CertificateElement)certs.elementAt(j), first)) {
                    result.add(0, certs.remove(j));
                    leftToPrepend--;
                    handled = true;
                    break;
                }
            }

            if (!handled)
                throw new java.lang.IllegalArgumentException(" the given certificate list cannot be ordered as a chain\n" + "a set of certificate other than a chain is not currently supported");
        };
        // Every round above either removes one certificate or throws, so the list is empty here.
        if (certs.size() > 0)
            throw new java.lang.Error("the entire certificate set should have been handled , but it is not! Bug");
        return result;
    }

    /**
     * True when current's public key verifies next's signature. Only verification failures mean no
     * link; a missing provider or algorithm propagates to the caller.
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
     * The first chain entry is the lowest certificate after ordering; most X509Certificate methods
     * below delegate to it.
     */
    private X509CertificateElement getMainX509Cert() {
        if (m_X509Chain == null)
            return null;
        else
            return m_X509Chain[0];
    }

    public java.security.cert.Certificate[] getCertificateChain() {
        // Returns the internal array itself, lowest certificate first.
        return m_X509Chain;
    }

    public void checkValidity()
        throws CertificateExpiredException, 
            CertificateNotYetValidException {
        // Every certificate in the chain is checked, not just the main one; the first failure is
        // thrown.
        for (int i = 0; i < m_X509Chain.length; i++)
            m_X509Chain[i].checkValidity();
    }

    public void checkValidity(Date d)
        throws CertificateExpiredException, 
            CertificateNotYetValidException {
        for (int i = 0; i < m_X509Chain.length; i++)
            m_X509Chain[i].checkValidity(d);
    }

    public int getVersion() {
        return getMainX509Cert().getVersion();
    }

    public BigInteger getSerialNumber() {
        // After construction with a certificate, this and getIssuerDN reflect the main
        // certificate; otherwise they reflect the declared X509IssuerSerial.
        return m_X509IssuerSerial.getX509SerialNumber();
    }

    public Principal getIssuerDN() {
        return m_X509IssuerSerial.getX509IssuerName();
    }

    public Principal getSubjectDN() {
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

    public java.util.Set getCriticalExtensionOIDs() {
        return getMainX509Cert().getCriticalExtensionOIDs();
    }

    public java.security.PublicKey getPublicKey() {
        // Unlike the other delegating getters, this returns null when no certificate was given.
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

    public java.util.Set getNonCriticalExtensionOIDs() {
        return getMainX509Cert().getNonCriticalExtensionOIDs();
    }

    public java.lang.String toString() {
        // Without a certificate, the declared subject name and SKI are shown instead.
        if (getMainX509Cert() == null)
            return TAG_NAME + ": subject name " + m_X509SubjectName + ", SKI " + m_X509SKI;
        return getMainX509Cert().toString();
    }

    public void verify(PublicKey key)
        throws CertificateException, SignatureException, 
            InvalidKeyException, NoSuchProviderException, 
            NoSuchAlgorithmException {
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

    public org.w3c.dom.Element insertAt(org.w3c.dom.Element dest) {
        return DOMUtils.insertAt(dest, m_node);
    }

    public java.lang.String getTagName() {
        return TAG_NAME;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof X509Data) {
            X509Data other = (X509Data)obj;
            return false;
        } else
            return false;
    }

    private static boolean IS_DEEP_COPY = true;

}
