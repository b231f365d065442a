/*
 * Fixed set of transform algorithms, each a single instance holding its URI, a numeric code and
 * its position in creation order. The private constructor registers every instance in a growing
 * lookup array and in a circular doubly linked list. item(String) finds an algorithm by URI,
 * item(int) finds one by position, and elements() walks them in declaration order. Equality is
 * identity, which works because each algorithm has exactly one instance.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.c14n.C14nAlgorithm;

import java.util.Enumeration;

public final class TransformAlgorithm {
    public static final short C14N_WITH_COMMENTS_CODE = 0;
    public static final short C14N_WITHOUT_COMMENTS_CODE = 1;
    public static final short BASE64_CODE = 2;
    public static final short XPATH_FILTERING_CODE = 3;
    public static final short ENVELOPED_SIGNATURE_CODE = 4;
    public static final short XSLT_CODE = 5;
    /**
     * Declaration order matters: each code equals the instance's ord, so item(int) can index the
     * array by code, e.g. item(3) returns XPATH_FILTERING, the fourth instance created.
     */
    public static final TransformAlgorithm C14N_WITH_COMMENTS =
        new TransformAlgorithm(
            C14nAlgorithm.WITH_COMMENTS.toString(),
            C14N_WITH_COMMENTS_CODE);
    public static final TransformAlgorithm C14N_WITHOUT_COMMENTS =
        new TransformAlgorithm(
            C14nAlgorithm.WITHOUT_COMMENTS.toString(),
            C14N_WITHOUT_COMMENTS_CODE);
    public static final TransformAlgorithm BASE64 =
        new TransformAlgorithm(
            "http://www.w3.org/2000/09/xmldsig#base64",
            BASE64_CODE);
    public static final TransformAlgorithm XPATH_FILTERING =
        new TransformAlgorithm(
            "http://www.w3.org/TR/1999/REC-xpath-19991116",
            XPATH_FILTERING_CODE);
    public static final TransformAlgorithm ENVELOPED_SIGNATURE =
        new TransformAlgorithm(
            "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
            ENVELOPED_SIGNATURE_CODE);
    public static final TransformAlgorithm XSLT =
        new TransformAlgorithm(
            "http://www.w3.org/TR/1999/REC-xslt-19991116",
            XSLT_CODE);

    /* Object data */
    private String m_stringId;
    private short m_ord;
    private short m_code;
    private TransformAlgorithm m_prev;
    private TransformAlgorithm m_next;
    /* upperBound: Amount of init. Objects */
    private static short s_upperBound;
    /**
     * These statics, including s_upperBound, must stay without initializers: static initialization
     * runs in textual order, after the constants above are built, so an explicit = 0 or = null
     * would wipe the registry.
     */
    private static TransformAlgorithm s_first,
        s_last;
    private static TransformAlgorithm[] s_typesArray;

    private TransformAlgorithm(String stringId, short code) {
        TransformAlgorithm[] oldTypes = s_typesArray;
        m_ord = s_upperBound++;
        m_stringId = stringId;
        m_code = code;
        // The array is reallocated one slot larger and copied for each new instance, so after the
        // six constants it holds them at indexes 0 to 5.
        s_typesArray = new TransformAlgorithm[s_upperBound];
        if (oldTypes != null) {
            System.arraycopy(
                oldTypes, 0, s_typesArray, 0, oldTypes.length);
        }
        s_typesArray[s_typesArray.length - 1] = this;
        // Cyclic List construction
        if (s_first == null) {
            // The first instance links to itself in both directions; each later one is spliced in
            // between s_last and s_first, keeping the list circular.
            s_first = s_last = this;
            m_prev = m_next = this;
        }
        else {
            m_prev = s_last;
            s_last.m_next = this;
            m_next = s_first;
            s_first.m_prev = this;
            s_last = this;
        }
    }

    public String toString() {
        return m_stringId;
    }

    public short getOrd() {
        return (m_ord);
    }

    public short getCode() {
        return (m_code);
    }

    public TransformAlgorithm prev() {
        return m_prev;
    }

    public TransformAlgorithm next() {
        return m_next;
    }

    public static short size() {
        return s_upperBound;
    }

    public static TransformAlgorithm first() {
        return s_first;
    }

    public static TransformAlgorithm last() {
        return s_last;
    }

    /**
     * Linear search by URI; an unknown or null URI throws IllegalArgumentException.
     */
    public static TransformAlgorithm item(String stringId) {
        for (short i = 0; i < TransformAlgorithm.size(); ++i) {
            TransformAlgorithm aux = s_typesArray[i];
            if (aux.toString().equals(stringId)) {
                return aux;
            }
        }
        throw new IllegalArgumentException(stringId + " is not a " +
            "valid algorithm representation");
    }

    /**
     * Indexes by ord; a negative or too large value is turned into IllegalArgumentException.
     */
    public static TransformAlgorithm item(int code) {
        try {
            return (s_typesArray[code]);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Code [" + code +
                "] does not match any known algorithm type");
        }
    }

    public final boolean equals(Object obj) {
        return (this == obj);
    }

    public static Enumeration elements() {
        return (new Enumeration() {
            private TransformAlgorithm curr = first();

            public boolean hasMoreElements() {
                return (curr != null);
            }

            public Object nextElement() {
                TransformAlgorithm aux = curr;
                // Stops after last() instead of following next(), since the list is circular and
                // would otherwise loop forever.
                curr = (curr == last()) ? null : curr.next();
                return (aux);
            }
        });
    }

}
