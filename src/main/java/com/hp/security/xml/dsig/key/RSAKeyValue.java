package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.CryptoBinary;
import com.hp.security.xml.dsig.Signature;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Element;

/**
 * Class representation of <code>RSAKeyValue</code>.
 *
 */
public class RSAKeyValue extends BaseKey implements RSAKey, RSAPublicKey {
	private static final String TAG_NAME = "RSAKeyValue";

	// represents the parameters for generating a RSA key.
	private static final String[] RSA_TAGS = new String[] {
		"Modulus", "Exponent", };

	/**
	 * These indexes must stay in step with the order of RSA_TAGS.
	 */
	private static final int Modulus_IDX = 0;

	private static final int Exponent_IDX = 1;


	/**
	 * Create <code>RSAKeyValue<code/> from an XML node <code>node</code>.
	 * <p>
	 *
	 * @param node
	 *            node representing the <code>RSAKeyValue</code>.
	 */
	RSAKeyValue(Element node) {
		// Java runs super first. The Modulus and Exponent read back on the next line are the
		// values super obtained from node.
		super(TAG_NAME, RSA_TAGS, node);
		m_publicKey = KeyFactory.createPublicKey(getModulus(),
			getPublicExponent());
	} // end constructor


	/**
	 * Create <code>RSAKeyValue<code/> from a public key.
	 * <p>
	 *
	 * @param key
	 *            The key to be represented.
	 */
	RSAKeyValue(RSAPublicKey key) {
		super(TAG_NAME, RSA_TAGS);
		// The caller's key object itself is kept. Only the two parameters are wrapped into
		// CryptoBinary.
		m_publicKey = key;
		setParam(Modulus_IDX, new CryptoBinary(key.getModulus()));
		setParam(Exponent_IDX, new CryptoBinary(key.getPublicExponent()));
	} // end constructor


	/**
	 * @return the <code>modulus</code> representing this key.
	 */
	public BigInteger getModulus() {
		return getParam(Modulus_IDX);
	} // end getModulus


	/**
	 * @return the <code>public exponent</code> representing this key.
	 */
	public BigInteger getPublicExponent() {
		return getParam(Exponent_IDX);
	} // end getPublicExponent


    /**
     * @return the namespace associated with the keyinfo classes.
     */
    protected String getNamespaceURI() {
        // This matches the namespace KeyValue uses when it looks up an RSAKeyValue child.
        return Signature.getNamespaceURI();
    }


	/**
	 * @return tag name for use by static functions
	 */
	static final String getTagName() {
		// KeyValue uses this to find the RSAKeyValue child when parsing.
		return TAG_NAME;
	}

}
