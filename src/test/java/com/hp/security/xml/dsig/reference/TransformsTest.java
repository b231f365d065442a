/*
 * Signs one document with five references, each taking a different transform path. The resulting
 * digests are then checked: enveloped removal against an XPath filter using here(), base64
 * decoding of an XPointer-selected element, canonicalization with comments, and canonicalization
 * of an external file. It also counts the entries TransformAlgorithm lists.
 */
package com.hp.security.xml.dsig.reference;

import static com.hp.security.xml.dsig.SignatureTest.*;
import static org.junit.Assert.*;

import com.hp.security.xml.Xml;
import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransformsTest {

    static byte[] sha1(String text) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
    }

    @Test
    public void xpathBase64AndCommentTransformsOverXPointers() throws Exception {
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse("<doc><data Id='x'>aGVs\nbG8=</data><!-- c --><keep>k</keep></doc>");
        Signature signature = new Signature(doc.getDocumentElement(), RSA_SHA1,
            C14nAlgorithm.WITHOUT_COMMENTS, "ds", keyInfo(rsa));
        Reference enveloped = signature.addReference("", null, null, SHA1);
        enveloped.addTransform(TransformAlgorithm.ENVELOPED_SIGNATURE);
        Reference xpath = signature.addReference("", null, null, SHA1);
        Element expression = signature.createElement("XPath");
        // A node is kept only when adding the Signature that encloses here() raises the count of
        // its Signature ancestors, that is, when the node lies outside this Signature.
        expression.appendChild(doc.createTextNode("count(ancestor-or-self::ds:Signature"
            + " | here()/ancestor::ds:Signature[1]) > count(ancestor-or-self::ds:Signature)"));
        xpath.addTransform(TransformAlgorithm.XPATH_FILTERING).getElement().appendChild(expression);
        // The base64 transform decodes the selected element's text, line break included; the
        // assertion below compares the result with the SHA-1 of hello.
        Reference base64 = signature.addReference("#xpointer(id('x'))", null, null, SHA1);
        base64.addTransform(TransformAlgorithm.BASE64);
        Reference comments = signature.addReference("#xpointer(/)", null, null, SHA1);
        comments.addTransform(TransformAlgorithm.ENVELOPED_SIGNATURE);
        // Enveloped removal runs before comment-keeping canonicalization, so only this reference
        // digests the comment.
        comments.addTransform(TransformAlgorithm.C14N_WITH_COMMENTS);
        File file = File.createTempFile("external", ".xml");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // Canonicalization collapses the extra spaces, turns the single quotes into double ones
        // and writes an end tag, giving exactly the text hashed below.
        out.write("<a   b='1'/>".getBytes("UTF-8"));
        out.close();
        Reference external = signature.addReference(file.toURI().toString(), null, null, SHA1);
        external.addTransform(TransformAlgorithm.C14N_WITHOUT_COMMENTS);
        signature.sign(rsa.getPrivate());

        // here() leaves out the same signature that the enveloped transform removes
        assertEquals(enveloped.getDigestValue(), xpath.getDigestValue());
        assertArrayEquals(sha1("hello"), base64.getDigestValue().getValue().getBytes());
        assertArrayEquals(sha1("<a b=\"1\"></a>"), external.getDigestValue().getValue().getBytes());
        String xml = Xml.write(doc);
        Status status = parsed(Xml.parse(xml)).verify();
        assertTrue(status.toString(true), status.isSuccess());
        assertEquals(5, status.getReferenceStatusList().size());

        Status changedComment = parsed(Xml.parse(xml.replace("<!-- c -->", "<!-- d -->"))).verify();
        assertEquals(1, changedComment.getFailedReferenceList().size());
        assertEquals("#xpointer(/)", changedComment.getFailedReference().getURI());
    }

    @Test
    public void algorithmsAreListedOnce() {
        Set listed = new HashSet();
        int count = 0;
        // The bound of 10 ends the loop even if the enumeration keeps going; exactly six distinct
        // entries are expected.
        for (Enumeration e = TransformAlgorithm.elements(); e.hasMoreElements() && count < 10; count++) {
            listed.add(e.nextElement());
        }
        assertEquals(6, count);
        assertEquals(6, listed.size());
    }
}
