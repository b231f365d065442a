package com.hp.security.xml.common.types;

import com.hp.security.xml.common.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The XML Signature CryptoBinary type: a positive big-endian number written as base64 text.
 */
public class CryptoBinary extends BigInteger {

    public CryptoBinary(String base64) {
        super(1, Base64.decode(base64.toCharArray()));
    }

    public CryptoBinary(BigInteger value) {
        super(value.toByteArray());
    }

    /**
     * @return the base64 text of the number's bytes, without a leading sign byte
     */
    public String toString() {
        byte[] bytes = toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.encode(bytes);
    }
}
