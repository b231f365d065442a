package com.hp.security.xml.common.util;

import java.math.BigInteger;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Chooses the JCE providers for the signature, MAC and digest algorithms, and converts DSA
 * signature values between the DER form of the JCE and the r,s form of XML Signature.
 */
public final class JceUtils {

    /** Length in bytes of each of r and s in an XML Signature DSA value. */
    private static final int DSA_INTEGER_LENGTH = 20;

    private JceUtils() {
    }

    /**
     * @return {name, name of an installed provider serving that service and algorithm}
     */
    private static String[] getAlgorithm(String service, String name) {
        Provider[] providers = Security.getProviders(service + "." + name);
        return new String[] { name, (providers == null) ? null : providers[0].getName() };
    }

    public static String[] getSignatureAlgorithm(String name) {
        return getAlgorithm("Signature", name);
    }

    public static String[] getHMACAlgorithm(String name) {
        return getAlgorithm("Mac", name);
    }

    public static String[] getDigestAlgorithm(String name) {
        return getAlgorithm("MessageDigest", name);
    }

    /**
     * DER SEQUENCE { INTEGER r, INTEGER s } into r then s, each unsigned in 20 bytes.
     */
    public static byte[] decodeBER(byte[] der) throws SignatureException {
        int rLength = der[3];
        int sAt = 4 + rLength;
        if (der[0] != 0x30 || der[2] != 0x02 || der[sAt] != 0x02) {
            throw new SignatureException("DSA signature is not a DER sequence of two integers");
        }
        byte[] rs = new byte[2 * DSA_INTEGER_LENGTH];
        putUnsigned(Arrays.copyOfRange(der, 4, sAt), rs, 0);
        putUnsigned(Arrays.copyOfRange(der, sAt + 2, der.length), rs, DSA_INTEGER_LENGTH);
        return rs;
    }

    /**
     * r then s, each unsigned in 20 bytes, into DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    public static byte[] encodeBER(byte[] rs) throws SignatureException {
        if (rs.length != 2 * DSA_INTEGER_LENGTH) {
            throw new SignatureException("DSA signature value should be "
                + 2 * DSA_INTEGER_LENGTH + " bytes and not " + rs.length);
        }
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, DSA_INTEGER_LENGTH)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, DSA_INTEGER_LENGTH, rs.length)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }

    /**
     * Writes a DER integer's value, without its sign byte, right-aligned in DSA_INTEGER_LENGTH
     * bytes at offset.
     */
    private static void putUnsigned(byte[] integer, byte[] out, int offset) throws SignatureException {
        int start = (integer[0] == 0 && integer.length > 1) ? 1 : 0;
        int length = integer.length - start;
        if (length > DSA_INTEGER_LENGTH) {
            throw new SignatureException("DSA signature integer is longer than "
                + DSA_INTEGER_LENGTH + " bytes");
        }
        System.arraycopy(integer, start, out, offset + DSA_INTEGER_LENGTH - length, length);
    }
}
