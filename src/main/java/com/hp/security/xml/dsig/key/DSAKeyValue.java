/*
 * Represents a DSA public key as P, Q, G and Y plus the optional J, Seed and PgenCounter, stored
 * in BaseKey's slots in DSA_TAGS order. When it is read from a DSAKeyValue element in the
 * Signature namespace, it rebuilds both a JCA public key and a DSAParams from the parsed values.
 * When it wraps an existing DSAPublicKey, it reuses that key and its parameters and copies their
 * numbers into the slots. getParams returns the held DSAParams, while the number getters read the
 * slots.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.CryptoBinary;
import com.hp.security.xml.dsig.Signature;

import java.math.BigInteger;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import org.w3c.dom.Element;

public class DSAKeyValue extends BaseKey implements DSAParams, DSAKey, DSAPublicKey {
    private static final String TAG_NAME = "DSAKeyValue"; //$NON-NLS-1$
    private static final String[] DSA_TAGS = { "P", "Q", "G", "Y", "J", "Seed", "PgenCounter" };//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * These indexes must match the positions in DSA_TAGS, since BaseKey maps slot i to tag i.
     */
    private static final int P_IDX = 0, Q_IDX = 1, G_IDX = 2, Y_IDX = 3;
    private static final int J_IDX = 4, SEED_IDX = 5, PGEN_COUNTER_IDX = 6;

    /**
     * Held separately, so getParams returns this object rather than the key, even though the key
     * also implements DSAParams.
     */
    private DSAParams m_dsaParams;

    protected String getNamespaceURI() {
        return Signature.getNamespaceURI();
    }

    DSAKeyValue(Element elt) {
        super(TAG_NAME, DSA_TAGS, elt);
        m_publicKey = KeyFactory.createPublicKey(getY(), getP(), getQ(), getG());
        m_dsaParams = KeyFactory.createDSAParams(getP(), getQ(), getG());
    }

    DSAKeyValue(DSAPublicKey publicKey) {
        // Leaves J, Seed and PgenCounter unset, so BaseKey's appendTo, which skips null slots,
        // writes only P, Q, G and Y.
        this(publicKey, null, null, null);
    }

    /**
     * Seed and pgenCounter are only stored when both are given.
     * 
     * @param dsaKey
     * @param jValue
     * @param seed
     * @param pgenCounter
     */
    DSAKeyValue(DSAPublicKey dsaKey, CryptoBinary jValue, CryptoBinary seed, CryptoBinary pgenCounter) {
        super(TAG_NAME, DSA_TAGS);
        m_publicKey = dsaKey;
        m_dsaParams = dsaKey.getParams();

        setParam(G_IDX, new CryptoBinary(m_dsaParams.getG()));
        setParam(P_IDX, new CryptoBinary(m_dsaParams.getP()));
        setParam(Q_IDX, new CryptoBinary(m_dsaParams.getQ()));
        setParam(Y_IDX, new CryptoBinary(dsaKey.getY()));
        // J is stored as given, even when null.
        setParam(J_IDX, jValue);
        // Seed and PgenCounter are stored only as a pair. If one is null, both slots stay empty.
        if (seed != null && pgenCounter != null) {
            setParam(SEED_IDX, seed);
            setParam(PGEN_COUNTER_IDX, pgenCounter);
        }
    }

    public BigInteger getG() {
        return getParam(G_IDX);
    }

    public BigInteger getP() {
        return getParam(P_IDX);
    }

    public BigInteger getQ() {
        return getParam(Q_IDX);
    }

    public DSAParams getParams() {
        return m_dsaParams;
    }

    public BigInteger getY() {
        return getParam(Y_IDX);
    }

    static final String getTagName() {
        return TAG_NAME;
    }
}
