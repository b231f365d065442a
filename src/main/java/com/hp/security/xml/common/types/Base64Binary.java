package com.hp.security.xml.common.types;

import com.hp.security.xml.common.util.Base64;

import java.util.Arrays;

/**
 * The XML Schema base64Binary type: bytes written as base64 text.
 */
public class Base64Binary {

    private byte[] m_bytes;

    public Base64Binary(String base64) {
        m_bytes = Base64.decode(base64.toCharArray());
    }

    public Base64Binary(byte[] bytes) {
        m_bytes = bytes;
    }

    public byte[] getBytes() {
        return m_bytes;
    }

    public String toString() {
        return Base64.encode(m_bytes);
    }

    /**
     * Equal to a Base64Binary or a byte array holding the same bytes.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Base64Binary) {
            return Arrays.equals(m_bytes, ((Base64Binary) obj).m_bytes);
        }
        return (obj instanceof byte[]) && Arrays.equals(m_bytes, (byte[]) obj);
    }

    public int hashCode() {
        return Arrays.hashCode(m_bytes);
    }
}
