/*
 * Represents a Diffie-Hellman public key as a prime, a generator and a public value, held in
 * BaseKey's parameter slots. From these it builds a JCA DHPublicKey through KeyFactory, and the
 * Key methods delegate to that key. It can be read from a DHKeyValue element in the Cipher
 * namespace, built from three values, or copied from an existing DHPublicKey. Only the last two
 * paths check that the prime is at least 512 bits.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.CryptoBinary;
import com.hp.security.xml.enc.Cipher;

import java.math.BigInteger;

import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.w3c.dom.Element;

public class DHKeyValue extends BaseKey implements DHKey, DHPublicKey
	{

	private static final String TAG_NAME = "DHKeyValue";	//$NON-NLS-1$
	private static final String[] DH_TAGS = { "Prime", "Generator", "Public"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * These indexes must match the positions in DH_TAGS, because BaseKey reads and writes each
	 * slot by tag position.
	 */
	private static final int PRIME_IDX = 0, GENERATOR_IDX = 1, PUBLIC_IDX = 2;

	DHKeyValue(Element elt)
		{
		super(TAG_NAME, DH_TAGS, elt);
		// Runs after super has filled the slots from the element. The DH key is built in y, p, g
		// order.
		m_publicKey = KeyFactory.createPublicKey(getY(), getP(), getG());
		}

	DHKeyValue(CryptoBinary prime, CryptoBinary generator, CryptoBinary pubKey)
		{
		super(TAG_NAME, DH_TAGS);
		// A prime under 512 bits is rejected, and a null prime throws NullPointerException.
		if (prime.bitLength() < 512)
			{
			throw new IllegalArgumentException("Prime should be of length 512 bits at lease and not " + prime.bitLength());//$NON-NLS-1$
			}
		setParam(PRIME_IDX, prime);
		setParam(GENERATOR_IDX, generator);
		setParam(PUBLIC_IDX, pubKey);
		m_publicKey = KeyFactory.createPublicKey(getY(), getP(), getG());
		}

	DHKeyValue(DHPublicKey publicKey) {
		// Copies p and g from the key's parameters and y from the key itself, then routes them
		// through the constructor that checks the prime length.
		this(new CryptoBinary(publicKey.getParams().getP()), new CryptoBinary(publicKey.getParams().getG()), new CryptoBinary(publicKey.getY()));
    }


	public BigInteger getP()
		{
		// The stored CryptoBinary is returned as a BigInteger, so CryptoBinary must extend
		// BigInteger.
		return getParam(PRIME_IDX);
		}

	public BigInteger getG()
		{
		return getParam(GENERATOR_IDX);
		}
	
	public int getL() {
		// Always 0, whatever the element or key held.
		return 0;
	}

	public BigInteger getY()
		{
		return getParam(PUBLIC_IDX);
		}

	public DHParameterSpec getParams()
	{
		// Builds a new spec on each call from the current p and g, with no private-value length.
		return new DHParameterSpec(getP(), getG());
	}
	
	/* (non-Javadoc)
	 * @see com.hp.security.xml.dsig.key.BaseKey#getNamespaceURI()
	 */
	protected String getNamespaceURI()
		{
		return Cipher.getNamespaceURI();
		}

	static final String getTagName()
		{
		return TAG_NAME;
		}


	}
