/*
 * Maps a TransformAlgorithm to the class that performs it, switching on the algorithm code and
 * handing each implementation the Transform element and the algorithm. Both canonicalization
 * variants share one implementation. A code with no case raises IllegalArgumentException.
 */
package com.hp.security.xml.dsig.reference;

import org.w3c.dom.Element;

public final class TransformFactory {

    public final static TransformInterface createTransformer(
        Element el, TransformAlgorithm algorithm) {

        TransformInterface transform;
        // The code, not the URI, selects the branch, so the constants' codes and these cases must
        // stay in step.
        switch (algorithm.getCode()) {
            case TransformAlgorithm.C14N_WITH_COMMENTS_CODE:
            case TransformAlgorithm.C14N_WITHOUT_COMMENTS_CODE: {
                transform = new CanonicalTransform(el, algorithm);
                break;
            }
            case TransformAlgorithm.BASE64_CODE: {
                transform = new Base64Transform(el, algorithm);
                break;
            }
            case TransformAlgorithm.XPATH_FILTERING_CODE: {
                transform = new XPathTransform(el, algorithm);
                break;
            }
            case TransformAlgorithm.ENVELOPED_SIGNATURE_CODE: {
                transform = new EnvelopedSignatureTransform(el,
                    algorithm);
                break;
            }
            case TransformAlgorithm.XSLT_CODE: {
                // No transformer is provided for XSLT
                transform = null;
                break;
            }
            default: {
                throw new IllegalArgumentException("Algorithm " +
                    algorithm + " is not implemented");
            }
        }
        return transform;
    }
}
