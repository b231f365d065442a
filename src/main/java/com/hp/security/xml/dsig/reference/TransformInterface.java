/*
 * One step of a Reference's transform chain: takes a TransformObject and returns the transformed
 * result.
 */
package com.hp.security.xml.dsig.reference;

public interface TransformInterface {
    public TransformObject transform(TransformObject t,
        boolean stayWithinDocument);
}
