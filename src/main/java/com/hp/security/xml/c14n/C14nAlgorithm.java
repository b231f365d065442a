/*
 * A closed set of exactly two instances, each pairing a canonicalization URI with a short code.
 * Callers get one either from a constant or through item by URI, and compare them by identity.
 */
package com.hp.security.xml.c14n;

/**
 * The Canonical XML 1.0 algorithms, with and without comments. The codes match those of
 * TransformAlgorithm.
 */
public final class C14nAlgorithm {
    public static final C14nAlgorithm WITH_COMMENTS =
        new C14nAlgorithm(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            (short) 0);
    public static final C14nAlgorithm WITHOUT_COMMENTS =
        new C14nAlgorithm(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            (short) 1);
    /**
     * Must be declared after the two constants: static initializers run in textual order, so
     * placed earlier it would hold two nulls.
     */
    private static final C14nAlgorithm[] s_typesArray = { WITH_COMMENTS, WITHOUT_COMMENTS };

    private String m_stringId;
    private short m_code;

    private C14nAlgorithm(String stringId, short code) {
        m_stringId = stringId;
        m_code = code;
    }

    public String toString() {
        return m_stringId;
    }

    public short getCode() {
        return m_code;
    }

    /**
     * Matches the URI exactly and case-sensitively; a null or unknown URI finds no match and ends
     * in the exception below.
     */
    public static C14nAlgorithm item(String stringId) {
        for (int i = 0; i < s_typesArray.length; ++i) {
            if (s_typesArray[i].toString().equals(stringId)) {
                return s_typesArray[i];
            }
        }
        throw new IllegalArgumentException(stringId + " is not a " +
            "valid canonicalization algorithm");
    }

    /**
     * Identity is enough because the private constructor allows only the two constants to exist.
     */
    public final boolean equals(Object obj) {
        return (this == obj);
    }
}
