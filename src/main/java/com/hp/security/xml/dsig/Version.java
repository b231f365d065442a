package com.hp.security.xml.dsig;

/**
 * This class contains a watermark for the signer version.
 *
 */
public final class Version {

    private static final int MAJOR = 0;
    private static final int MINOR = 4;
    private static final int SUB = 3;
    /**
     * With the values above this gives "0.4.3".
     */
    private static final String SHORT_VERSION = Integer.toString(MAJOR) + "." + Integer.toString(MINOR) + "." + Integer.toString(SUB);
    /**
     * Built through the private constructor, giving "com.hp.security.xml.dsig.Version:0.4.3".
     */
    private static final String LONG_VERSION =  new Version().getClass().getName() + ":" + SHORT_VERSION;

    private Version (){}

    /**
     * Returns a short format of the watermark,
     * in MAJOR.MINOR.SUB format
     * @return a short format of the watermark,
     */
    public static String getShort () {
        return SHORT_VERSION ;
    }

    /**
     * Returns a long format of the watermark,
     * the class name followed by the short format
     * @return a long format of the watermark
     */
    public static String getLong () {
        return LONG_VERSION;
    }

    /**
     * Prints out the version information.
     * @param args no arguments made here.
     */
    public static void main (String[] args) {
        // Printed without a trailing newline.
        System.out.print(LONG_VERSION);
    }
}
