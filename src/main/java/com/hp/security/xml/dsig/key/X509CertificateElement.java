/*
 * Presents a dsig X509Certificate element as a java.security.cert.X509Certificate. Its Base64
 * content is parsed into a platform certificate held in m_cert, and each certificate method is
 * forwarded to that certificate. The Base64 text is kept alongside it, so insertAt can write the
 * same content back into a DOM tree without encoding it again. The text comes either from an
 * element's first child or from a string passed in directly. Both paths parse at once, so bad
 * content fails in the constructor.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.util.Base64;

import java.io.ByteArrayInputStream;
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
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class X509CertificateElement
        extends X509Certificate {
    public static final String CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    public static final String CERT_END   = "-----END CERTIFICATE-----";
    public static final String TAG_NAME   = "X509Certificate";

    private static final String NAME_SPACE = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Certificate built by CertificateFactory; it answers each query and verify call, and equals
     * compares it.
     */
    private X509Certificate m_cert = null;

    /**
     * This private attribute is added and maintained simply for the
     * insertAt(Element) method, which inserts the Base64 String of the resp
     * Certificate as a node value. Otherwise the method will need to get the
     * Base64Cert from elsewhere.
     */
    private String          m_base64Cert = null;

    public X509CertificateElement(Element certificateElement)
            throws CertificateException {
        // The superclass constructor only records the type "X.509". getType is not overridden and
        // returns that value, while all other data comes from m_cert.
        super();
        if (certificateElement == null) {
            throw new IllegalArgumentException("Element is null");
        } else if (!certificateElement.getLocalName().equals(getTagName())) {
            throw new IllegalArgumentException("expected element \"" + getTagName() +
                                                "\"");
        }
        // Only the first child is read, so the Base64 text must sit in a single leading text node;
        // text split across several nodes yields just the first part.
        Node certificateNode =
                certificateElement.getFirstChild();
        if (certificateNode == null) {
            throw new IllegalStateException(getTagName() +
                                            " is an emply element");
        }
        m_base64Cert = certificateNode.getNodeValue();
        // An element as the first child has a null node value and ends up here.
        if (m_base64Cert == null) {
            throw new IllegalStateException("Child node of " + getTagName() +
                                            " has no value");
        }
        m_cert = getSunX509Cert(m_base64Cert);
    }

    /**
     * The string is stored as given and parsed at once; a null string throws NullPointerException
     * at toCharArray in getSunX509Cert.
     */
    public X509CertificateElement(String base64Cert)
            throws CertificateException {
        super();
        m_base64Cert = base64Cert;
        m_cert = getSunX509Cert(base64Cert);
    }

    /**
     * From here through getExtensionValue, each certificate method forwards straight to m_cert, so
     * its results and exceptions are those of the platform certificate.
     */
    public void checkValidity()
            throws CertificateExpiredException, CertificateNotYetValidException {
        m_cert.checkValidity();
    }

    public void checkValidity(Date date)
            throws CertificateExpiredException, CertificateNotYetValidException {
        m_cert.checkValidity(date);
    }

    public int getVersion() {
        return m_cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return m_cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return m_cert.getIssuerDN();
    }

    public Principal getSubjectDN() {
        return m_cert.getSubjectDN();
    }

    public Date getNotAfter() {
        return m_cert.getNotAfter();
    }

    public Date getNotBefore() {
        return m_cert.getNotBefore();
    }

    public byte[] getTBSCertificate()
            throws CertificateEncodingException {
        return m_cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return m_cert.getSignature();
    }

    public String getSigAlgName() {
        return m_cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return m_cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return m_cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return m_cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return m_cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return m_cert.getKeyUsage();
    }

    public Set getCriticalExtensionOIDs() {
        return m_cert.getCriticalExtensionOIDs();
    }

    public PublicKey getPublicKey() {
        return m_cert.getPublicKey();
    }

    public int getBasicConstraints() {
        return m_cert.getBasicConstraints();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return m_cert.hasUnsupportedCriticalExtension();
    }

    public byte[] getEncoded()
            throws CertificateEncodingException {
        return m_cert.getEncoded();
    }

    public Set getNonCriticalExtensionOIDs() {
        return m_cert.getNonCriticalExtensionOIDs();
    }

    public String toString() {
        return m_cert.toString();
    }

    public void verify(PublicKey key)
            throws CertificateException, SignatureException,
                InvalidKeyException, NoSuchProviderException,
                NoSuchAlgorithmException {
        m_cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider)
            throws CertificateException, SignatureException,
                InvalidKeyException, NoSuchProviderException,
                NoSuchAlgorithmException {
        m_cert.verify(key, sigProvider);
    }

    public byte[] getExtensionValue(String oid) {
        return m_cert.getExtensionValue(oid);
    }

    /**
     * Decodes the Base64 characters and parses the bytes with the X.509 CertificateFactory;
     * content that does not parse surfaces as CertificateException.
     */
    private X509Certificate getSunX509Cert(String base64Cert)
            throws CertificateException {
        return getSunX509Cert(Base64.decode(base64Cert.toCharArray()));
    }

    private X509Certificate getSunX509Cert(byte[] decodedCertificate)
            throws CertificateException {
        ByteArrayInputStream stream =
                new ByteArrayInputStream(decodedCertificate);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) (cf.generateCertificate(stream));
    }

    public static String getTagName() {
        return TAG_NAME;
    }

    /**
     * Writes the stored Base64 text, exactly as it was read or given, into a new element in the
     * parent's namespace and appends it as the parent's last child. The qualified name has no
     * prefix, so the new element carries none.
     */
    public Element insertAt(Element parent) {
        Document document = parent.getOwnerDocument();
        Element element =
                document.createElementNS(parent.getNamespaceURI(), getTagName());
        element.appendChild(document.createTextNode(m_base64Cert));
        parent.appendChild(element);
        return element;
    }

    /**
     * Equality rests on the wrapped certificates, which X509Certificate compares by their encoded
     * form. A plain X509Certificate with the same encoding is still unequal, because the
     * instanceof check requires this class.
     */
    public boolean equals(Object thatObj) {
        if (thatObj == null) {
            return false;
        } else if (!(thatObj instanceof X509CertificateElement)) {
            return false;
        }
        X509CertificateElement that = (X509CertificateElement) thatObj;
        return this.m_cert.equals(that.m_cert);
    }
}
