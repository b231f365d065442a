package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.common.util.JceUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.w3c.dom.Element;

/** <p>This class is used for performing incremental digest value calculations.
 * It has a constructor that takes an algorithm describing object
 * (for example, DigestMethod), and, once you have fed the digest algorithm
 * with data via one of the update methods, returns the digest value
 * via a call to digest(). Threads that use the call digest() must use
 * synchronization in order to receive a consistent view, to ensure against
 * interleaves.</p>
 *
 */
public class Digest {

    private static String[] Digest_ALGS = new String[]{
        "http://www.w3.org/2000/09/xmldsig#sha1" };
    private static String[] JCEDIGEST_ALGS = new String[] {
        "SHA1"
    };

    private MessageDigest m_digestObj;
    private String m_currentAlgorithm;
    private DigestValue m_digVal = null;
    private boolean didDigest = false;

    protected Digest(String algo) throws NoSuchAlgorithmException,
            NoSuchProviderException {
        String[] jceInfo = findJCEHashAlg(algo);
        if (jceInfo == null) {
            throw new NoSuchAlgorithmException("The algorithm " + algo
                + " is not currently supported");
        }
        m_currentAlgorithm = algo;

        m_digestObj = MessageDigest.getInstance(jceInfo[0], jceInfo[1]);
    }

    public Digest(DigestMethod digestMeth) throws NoSuchAlgorithmException,
        NoSuchProviderException {
        this(digestMeth.getDigestMethod());
    }

    public Digest(Element digestMethodElement) throws NoSuchAlgorithmException,
            NoSuchProviderException {
        this(new DigestMethod(digestMethodElement));
    }

    public void update(byte[] octets, int offset, int length) throws IllegalStateException {
        if (didDigest) {
            throw new IllegalStateException(
                " calculates digest only once. A one use only object");
        }
        m_digestObj.update(octets, offset, length);
    }

    public void update(byte[] octets) {
        if (didDigest) {
            throw new IllegalStateException(
                " calculates digest only once. A one use only object");
        }
        m_digestObj.update(octets);
    }

    public void update(String octets) {
        update(octets.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the digest value of incrementally absorbed data
     * via the one of the update methods
     */
    public synchronized DigestValue digest() {
        if (!didDigest) {
            m_digVal = new DigestValue(m_digestObj.digest());
            didDigest = true;
        }
        return m_digVal;
    }

    /**
     * Returns the digest value of incrementally absorbed data
     * via the one of the update methods.
     * Should be called only once digest or update operations are
     * over.
     */
    public synchronized DigestValue getDigestValue() {
        if (m_digVal == null) {
            digest();
        }
        return m_digVal;
    }


    /**
     * Compares the supplied binary expected digest value with hash value of incremetally observed
     * data via one of the update methods.
     */
    public boolean verify(byte[] digestValue) {
        return getDigestValue().getValue().equals(digestValue);
    }

    /**
     * Compares the supplied digest value object against the digest value of incremetally observed
     * data via one of the update methods.
     */
    public boolean verify(DigestValue digestValue) {
        return getDigestValue().equals(digestValue);
    }

    private String[] findJCEHashAlg(String algoURI) {
        for (int i = 0; i < Digest_ALGS.length; ++i) {
            if (Digest_ALGS[i].equals(algoURI)) {
                return JceUtils.getDigestAlgorithm(JCEDIGEST_ALGS[i]);
            }
        }
        return null;
    }

}
