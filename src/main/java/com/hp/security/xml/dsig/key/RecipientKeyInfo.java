package com.hp.security.xml.dsig.key;

import com.hp.security.xml.enc.Cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.w3c.dom.Element;

/**
 * Kept distinct from KeyInfo, so that information structure of the logical
 * role of KeyInfo is not lost.
 */
public class RecipientKeyInfo extends KeyInfo {
	private static final String TAG_NAME = "RecipientKeyInfo";


	/**
	 * Create a <code>KeyInfo</code> from an XML a <code>node</code>; read
	 * in the relevant fields.
	 * <p>
	 *
	 * @param node
	 *            an XML representation of a <code>KeyInfo</code>.
	 * @exception CertificateException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchProviderException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchAlgorithmException
	 *                if unable to create certificate factory type.
	 */
	public RecipientKeyInfo(Element node) throws CertificateException,
	    NoSuchProviderException, NoSuchAlgorithmException {
		// A null Cipher marks cleartext key information.
		this(node, null);
	}


	/**
	 * Create a <code>KeyInfo</code> from an <code>KeyInfo Element/code>.
	 * <p>
	 *
	 * @param node
	 *            an XML representation of a <code>KeyInfo></code> element.
	 * @param enc
	 *            Encryption object if this is encryption related key
	 *            information. Else, this should be null.
	 * @exception CertificateException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchProviderException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchAlgorithmException
	 *                if unable to create certificate factory type.
	 */
	public RecipientKeyInfo(Element node, Cipher enc) throws CertificateException,
	    NoSuchProviderException, NoSuchAlgorithmException {
		// KeyInfo validates the local name through the overridden getTagName. The node must
		// therefore be a RecipientKeyInfo element in the Signature namespace.
		super(node, enc);
	}


	/**
	 * Create a <code>KeyInfo</code> from an <code>KeyValue Element</code>.
	 * Note: this is to be used with the signature module.
	 * <p>
	 *
	 * @param keyValue
	 *            KeyValue object that create the exclusive key. That node is
	 *            securely cloned and stored within.
	 * @param keyName
	 *            the name of the key.
	 */
	public RecipientKeyInfo(KeyValue keyValue, String keyName) {
		// KeyInfo calls getTagName during construction. Because TAG_NAME is static, the created
		// element is already named RecipientKeyInfo.
		super(keyValue, keyName);
	}


	/**
	 * Create a <code>KeyInfo</code> from an <code>KeyValue Element</code>.
	 * Note: this is to be used with the KeyInfo element of EncryptedKey.
	 * <p>
	 *
	 * @param enc
	 *            Cipher object associated with this key.
	 * @param retrievalMethod
	 *            RetrievalMethod object that points to "actual" key.
	 * @param keyName
	 *            the name of the key.
	 */
	public RecipientKeyInfo(Cipher enc, RetrievalMethod retrievalMethod,
	    String keyName) {
		super(enc, retrievalMethod, keyName);
	}


	/**
	 * This is a comparison for equality of two instances of
	 * <code>KeyInfo</code> objects. If the object is a subtype of
	 * <code>KeyInfo</code>, that subtype structure is not compared.
	 * <p>
	 *
	 * @param key
	 *            an <code>KeyInfo</code> object
	 * @return true if both have equal <code>KeyValue</code> information, or
	 *         otherwise the same public key.
	 */
	public boolean equals(Object key) {
		boolean retval = false;

		/*
		 * first check for a null object and that it is a KeyInfo
		 */
		if (key != null && ((key instanceof KeyInfo)
		    || (key instanceof OriginatorKeyInfo) ||
			    (key instanceof RecipientKeyInfo))) {
			KeyValue keyValue = getKeyValue();
			// Any KeyInfo, including an OriginatorKeyInfo, can be compared against a
			// RecipientKeyInfo.
			KeyValue compared_keyValue = ((KeyInfo) key).getKeyValue();

			if (keyValue != null && compared_keyValue != null) {
				// Each comparison with a KeyValue on both sides writes this line to standard
				// error.
				System.err.println("comparing key values");
				retval = keyValue.equals(compared_keyValue);
			} else {
				// Used when either side lacks a KeyValue. The public keys are then compared by
				// encoding, and a missing key gives false.
				retval = equalAsKeyInfoType(key);
			}
		}

		return retval;

	} // end equal


	/**
	 * @return the tag name used by the class
	 */
	public String getTagName() {
		// The KeyInfo constructors and getType use this value, so it sets both the expected and
		// the created element name.
		return TAG_NAME;
	}


	/**
	 * @return tag name for use by static functions.
	 */
	public static String getClassTagName() {
		// This is static, so it hides KeyInfo.getClassTagName rather than overriding it.
		return TAG_NAME;
	}
} // End of RecipientKeyInfo
