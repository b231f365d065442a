package com.hp.security.xml.dsig.key;

import com.hp.security.xml.enc.Cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.w3c.dom.Element;

/**
 * Kept distinct from KeyInfo, so that the originator role of the key
 * information is not lost.
 */
public class OriginatorKeyInfo extends KeyInfo {
	/** XML DOM Element type that this body maps to. */
	private static final String TAG_NAME = "OriginatorKeyInfo";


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
	public OriginatorKeyInfo(Element node) throws CertificateException,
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
	public OriginatorKeyInfo(Element node, Cipher enc) throws CertificateException,
	    NoSuchProviderException, NoSuchAlgorithmException {
		// KeyInfo validates the local name through the overridden getTagName. The node must
		// therefore be an OriginatorKeyInfo element in the Signature namespace.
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
	public OriginatorKeyInfo(KeyValue keyValue, String keyName) {
		// KeyInfo calls getTagName during construction, before this class's constructor body runs.
		// This works because TAG_NAME is a static constant, so the element is named
		// OriginatorKeyInfo.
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
	public OriginatorKeyInfo(Cipher enc, RetrievalMethod retrievalMethod,
	    String keyName) {
		super(enc, retrievalMethod, keyName);
	}


	/**
	 * This is a comparison for equality of two instances of
	 * OriginatorKeyInfo objects. Although, not subtypes of each other, an
	 * OriginatorKeyInfo or a KeyInfo could be a key for a RecipientKeyInfo.
	 * If both objects have <code>KeyValue</code> information, those are
	 * compared. Otherwise, the public keys of the two objects are compared.
	 * <p>
	 *
	 * @param key
	 *            the object to be compared for equality
	 * @return true if the objects are equal.
	 */
	public boolean equals(Object key) {
		boolean retval = false;

		/*
		 * first check for a null object and that it is a KeyInfo
		 */
		if (key != null && ((key instanceof KeyInfo)
		    || (key instanceof OriginatorKeyInfo) ||
			    (key instanceof RecipientKeyInfo))) {
			// KeyValue objects are compared only when both sides carry one.
			KeyValue keyValue = getKeyValue();
			KeyValue compared_keyValue = ((KeyInfo) key).getKeyValue();
			if (keyValue != null && compared_keyValue != null) {
				retval = keyValue.equals(compared_keyValue);
			} else {
				// Used when either side lacks a KeyValue, for example when the key is given by
				// X509Data only. The public keys are then compared by encoding, and a missing key
				// gives false.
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
		// This is static, so it hides KeyInfo.getClassTagName rather than overriding it. The
		// result depends on the class named in the call.
		return TAG_NAME;
	}

} // End of OriginatorKeyInfo
