/*
 * Holds one shared JCA key factory each for DSA, RSA and DH, created when the class loads, and
 * builds public keys from their numeric parts. If the platform cannot supply any one of the three
 * algorithms, class initialization throws an Error, and no key class that calls into this class
 * can then be used. An invalid key spec is rethrown as a RuntimeException that carries only the
 * original message.
 */
package com.hp.security.xml.dsig.key;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Wraps shared DSA, RSA and DH key factories, turning checked exceptions into unchecked ones.
 *
 */
final class KeyFactory
{
	/**
	 * Assigned in the static block below. The static blocks run in the order they appear, and each
	 * must assign its field or throw.
	 */
	private static final java.security.KeyFactory DSA_KEY_FACTORY;

    static {
        try {
            DSA_KEY_FACTORY = java.security.KeyFactory.getInstance("DSA");//$NON-NLS-1$
        }
        catch (NoSuchAlgorithmException e) {
            // An Error is thrown instead of returning, because a final static field must be
            // definitely assigned.
            throw new Error ("Could not instantiate a DSA keyFactory");//$NON-NLS-1$
        }
    }

    private static final java.security.KeyFactory RSA_KEY_FACTORY;

    private static final java.security.KeyFactory DH_KEY_FACTORY;
    
    static {
        try {
            RSA_KEY_FACTORY = java.security.KeyFactory.getInstance("RSA");//$NON-NLS-1$
        }
        catch (NoSuchAlgorithmException e) {
            throw new Error ("Could not instantiate a RSA keyFactory");//$NON-NLS-1$
        }
    }

    static {
        try {
            DH_KEY_FACTORY = java.security.KeyFactory.getInstance("DH");//$NON-NLS-1$
        }
        catch (NoSuchAlgorithmException e) {
            throw new Error ("Could not instantiate a DH keyFactory");//$NON-NLS-1$
        }
    }

	static DSAPublicKey createPublicKey(BigInteger value, BigInteger prime, BigInteger subPrime ,BigInteger generator) {
		try {
			// The argument order y, p, q, g matches DSAPublicKeySpec, and callers pass values in
			// that same order.
			return (DSAPublicKey) DSA_KEY_FACTORY.generatePublic(new DSAPublicKeySpec(value, prime, subPrime, generator));
		}
		catch (InvalidKeySpecException e) {
			throw new RuntimeException (e.getMessage());
		}
	}

	static DSAParams createDSAParams(BigInteger prime, BigInteger subPrime, BigInteger generator) {
		// No factory is needed here, because DSAParameterSpec already implements DSAParams and is
		// returned as it is.
		return new DSAParameterSpec(prime, subPrime, generator);
	}

	static RSAPublicKey createPublicKey(BigInteger modulus, BigInteger publicExponent) {
		try {
			// The modulus goes first and the public exponent second, as RSAPublicKeySpec expects.
			return (RSAPublicKey) RSA_KEY_FACTORY.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		}
		catch (InvalidKeySpecException e) {
			throw new RuntimeException (e.getMessage());
		}
	}

	/**
	 * Argument order is y, p, g as in DHPublicKeySpec.
	 */
	static DHPublicKey createPublicKey(BigInteger value, BigInteger prime, BigInteger generator) {
		try {
			return (DHPublicKey) DH_KEY_FACTORY.generatePublic(new DHPublicKeySpec(value, prime, generator));
		}
		catch (InvalidKeySpecException e) {
			throw new RuntimeException (e.getMessage());
		}
	}

}
