/*
 * Joins all input into one string and decodes it with the MIME decoder, which skips line breaks.
 * The output is always octets. The constructor ignores its arguments, and stayWithinDocument has
 * no effect.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.common.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The base64 decoding transform. Of a node set only the text nodes count, in document order.
 */
public final class Base64Transform implements TransformInterface {

    Base64Transform(Element element, TransformAlgorithm algorithm) {
    }

    public TransformObject transform(TransformObject obj, boolean stayWithinDocument) {
        StringBuffer text = new StringBuffer();
        if (obj.getType() == TransformObject.CLASS_BYTEARRAY) {
            // Octet input is turned into text with the platform's default charset before decoding.
            text.append(new String(obj.getBytes()));
        } else {
            NodeList nodes = obj.getNodeList();
            for (int i = 0, len = nodes.getLength(); i < len; i++) {
                // Only Text nodes listed directly are used, and element nodes are skipped, not
                // descended into: for [element, text "QUJD"], only "QUJD" is decoded.
                if (nodes.item(i) instanceof Text) {
                    text.append(nodes.item(i).getNodeValue());
                }
            }
        }
        return new ByteArrayObject(Base64.decode(text.toString().toCharArray()));
    }
}
