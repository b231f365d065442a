/*
 * Keeps the name text exactly as given for getName and toString, while equality and hashing go
 * through an X500Principal, so differently formatted spellings of one X.500 name compare equal.
 */
package com.hp.security.xml.common.types;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, equal to any Principal naming the same X.500 name.
 */
public class DN implements Principal {

    private String m_name;
    private X500Principal m_principal;

    public DN(String name) {
        m_name = name;
        m_principal = new X500Principal(name);
    }

    public String getName() {
        return m_name;
    }

    public String toString() {
        return m_name;
    }

    /**
     * The other Principal's name is parsed as X.500; a name that is not valid X.500 makes the
     * X500Principal constructor throw IllegalArgumentException.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Principal)
            && m_principal.equals(new X500Principal(((Principal) obj).getName()));
    }

    public int hashCode() {
        return m_principal.hashCode();
    }
}
