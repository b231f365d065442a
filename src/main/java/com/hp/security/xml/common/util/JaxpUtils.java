/*
 * Both public methods get a fresh builder from newBuilder, which is always namespace-aware and
 * uses the shared QUIET_HANDLER. Checked parser exceptions come back as RuntimeException carrying
 * only the original message.
 */
package com.hp.security.xml.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Namespace-aware JAXP documents and parsing, with failures raised unchecked.
 */
public final class JaxpUtils {

    /**
     * Validity errors, such as a document without a DTD, are ignored; only fatal errors fail.
     */
    private static final ErrorHandler QUIET_HANDLER = new ErrorHandler() {
        // Warnings are dropped silently.
        public void warning(SAXParseException e) {
        }

        // Recoverable errors are swallowed, so with validate set to true, a document that fails
        // validation still parses and is returned.
        public void error(SAXParseException e) {
        }

        public void fatalError(SAXParseException e) throws SAXException {
            // Rethrowing makes parse throw SAXException, which parse then wraps as unchecked.
            throw e;
        }
    };

    private JaxpUtils() {
    }

    /**
     * A new factory and builder for every call, so no builder state carries over from one parse to
     * the next.
     */
    private static DocumentBuilder newBuilder(boolean validate, boolean expandEntityRef) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(validate);
        // With false, entity references stay in the tree as EntityReference nodes instead of their
        // replacement text.
        factory.setExpandEntityReferences(expandEntityRef);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(QUIET_HANDLER);
            return builder;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static Document newDocument() {
        // The flags hardly matter for an empty document; newDocument just reuses the same builder
        // setup.
        return newBuilder(false, true).newDocument();
    }

    public static Document parse(InputStream in, boolean validate, boolean expandEntityRef) {
        try {
            return newBuilder(validate, expandEntityRef).parse(in);
        } catch (SAXException e) {
            // Only the message is carried over into the RuntimeException.
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
