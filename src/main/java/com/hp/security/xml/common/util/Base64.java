package com.hp.security.xml.common.util;

/**
 * Base64 as XML text holds it: decoding skips white space and line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(char[] text) {
        return java.util.Base64.getMimeDecoder().decode(new String(text));
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
