/*
 * Holds the array as given. getType returns CLASS_BYTEARRAY, which transforms test to choose their
 * byte handling.
 */
package com.hp.security.xml.dsig.reference;

/**
 * Octets as transform input or output.
 */
public class ByteArrayObject extends TransformObject {
    private byte[] m_bytes;

    public ByteArrayObject(byte[] bytes) {
        m_bytes = bytes;
    }

    public int getType() {
        return CLASS_BYTEARRAY;
    }

    public byte[] getBytes() {
        return m_bytes;
    }
}
