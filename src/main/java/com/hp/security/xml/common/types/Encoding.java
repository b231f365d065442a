package com.hp.security.xml.common.types;

/**
 * A character encoding, named as XML names it.
 */
public final class Encoding {

    public static final Encoding UTF_8 = new Encoding("UTF-8");

    private String m_name;

    private Encoding(String name) {
        m_name = name;
    }

    public String toString() {
        return m_name;
    }
}
