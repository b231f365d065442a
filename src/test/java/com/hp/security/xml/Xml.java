/*
 * Test helper that turns UTF-8 XML text into a namespace-aware DOM and serializes a DOM back to
 * UTF-8 text, so a document built in memory can be checked only through what its serialized form
 * carries.
 */
package com.hp.security.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Test helper: parses XML text and writes a document out and back as a user does.
 */
public final class Xml {

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the namespace lookups used by the tests, such as
        // getElementsByTagNameNS on the signature namespace, match parsed elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static String write(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString("UTF-8");
    }

    /**
     * Discards the in-memory nodes: the result holds only what survived serialization.
     */
    public static Document reload(Document doc) throws Exception {
        return parse(write(doc));
    }
}
