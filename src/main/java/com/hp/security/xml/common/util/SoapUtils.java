/*
 * Decides whether a signature element lies inside a SOAP envelope. It also supplies the wsu
 * prefix, namespace and id attribute names; these fit the prefix, namespaceURI and idNames
 * parameters of DOMUtils.findNodeByIdNS.
 */
package com.hp.security.xml.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP mode: signatures inside a SOAP envelope find their targets by wsu:Id.
 */
public final class SoapUtils {

    private static final String SOAP11_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ENVELOPE_TAG_NAME = "Envelope";
    private static final String ID_NAMESPACE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String ID_NAMESPACE_PREFIX = "wsu";

    private SoapUtils() {
    }

    /**
     * @return true when the signature element lies inside a SOAP 1.1 or 1.2 Envelope
     */
    public static boolean isSoapSignature(Element signature) {
        // Starts at the parent, so the signature element itself is never tested; the walk ends
        // past the Document, whose parent is null.
        for (Node node = signature.getParentNode(); node != null; node = node.getParentNode()) {
            // Both the local name and one of the two envelope namespaces must match: an Envelope
            // in another namespace does not count, nor does a node without a local name.
            if (ENVELOPE_TAG_NAME.equals(node.getLocalName())
                    && (SOAP11_NAMESPACE.equals(node.getNamespaceURI())
                        || SOAP12_NAMESPACE.equals(node.getNamespaceURI()))) {
                return true;
            }
        }
        return false;
    }

    public static String getIdNamespaceURI() {
        return ID_NAMESPACE;
    }

    public static String getIdNamespacePrefix() {
        return ID_NAMESPACE_PREFIX;
    }

    public static String[] getIdNames() {
        // A new array on each call, so a caller that changes the array cannot affect later
        // callers.
        return new String[] { "Id" };
    }
}
