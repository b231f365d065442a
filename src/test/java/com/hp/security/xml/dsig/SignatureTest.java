/*
 * Exercises the signature API end to end. Documents are parsed from text, signed with RSA, DSA or
 * HMAC keys, serialized, parsed again and verified. The returned Status is then checked for which
 * part failed after content, signature values, external files or Ids are altered. The static
 * helpers build key pairs, a KeyInfo carrying an RSA KeyValue, and an unsigned enveloped
 * signature, and rebuild a Signature from the first Signature element of a document; KeyInfoTest
 * and TransformsTest import them statically.
 */
package com.hp.security.xml.dsig;

import static org.junit.Assert.*;

import com.hp.security.xml.Xml;
import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.dsig.key.KeyInfo;
import com.hp.security.xml.dsig.key.KeyValue;
import com.hp.security.xml.dsig.reference.Manifest;
import com.hp.security.xml.dsig.signed.ObjectElement;
import com.hp.security.xml.dsig.reference.TransformAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Each job signs in memory, writes the document out, reads it back and verifies.
 */
public class SignatureTest {
    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String SHA1 = DS + "sha1";
    public static final String RSA_SHA1 = DS + "rsa-sha1";
    static final String DOC = "<order><item>book</item><!-- note --></order>";

    public static KeyPair keys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Wraps the RSA public key in a KeyValue so that verify() with no argument can take the key
     * from the signature itself; the cast throws ClassCastException for a non-RSA pair.
     */
    public static KeyInfo keyInfo(KeyPair rsa) {
        return new KeyInfo(new KeyValue((RSAPublicKey) rsa.getPublic()));
    }

    /** An enveloped signature over the whole document, not yet signed. */
    public static Signature enveloped(Document doc, String method, Integer hmacLength, KeyInfo keyInfo) {
        // The document element is the parent, so the Signature is placed inside the very content
        // it signs.
        Signature signature = new Signature(doc.getDocumentElement(), method, hmacLength,
            C14nAlgorithm.WITHOUT_COMMENTS, null, keyInfo);
        // URI "" selects the whole document, which at verify time includes this Signature; the
        // enveloped-signature transform removes it so the digest covers only the surrounding
        // content.
        signature.addReference("", null, null, SHA1).addTransform(TransformAlgorithm.ENVELOPED_SIGNATURE);
        return signature;
    }

    /**
     * Rebuilds a Signature object from markup alone, the way a verifier receives it.
     */
    public static Signature parsed(Document doc) throws Exception {
        return new Signature(Signature.findFirst(doc, "Signature"));
    }

    public static Signature reloaded(Document doc) throws Exception {
        return parsed(Xml.reload(doc));
    }

    @Test
    public void envelopedRsaSignatureVerifiesAndStatusNamesTampering() throws Exception {
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse(DOC);
        // sign must run before write so the serialized text carries the computed DigestValue and
        // SignatureValue.
        enveloped(doc, RSA_SHA1, null, keyInfo(rsa)).sign(rsa.getPrivate());
        String xml = Xml.write(doc);

        Document signed = Xml.parse(xml);
        assertEquals(1, Signature.find(signed).getLength());
        // No key is passed, so verification relies on the KeyValue written by keyInfo(rsa).
        Status good = parsed(signed).verify();
        assertTrue(good.isSuccess());
        // A successful short report, once trimmed, is just the status line.
        assertEquals("Status:    \tSuccess", good.toString(false).trim());
        // another XML Signature implementation accepts it: element order follows the schema
        assertTrue(new XMLSignature(Signature.findFirst(signed, "Signature"), "").checkSignatureValue(rsa.getPublic()));
        // an Object ahead of SignedInfo holding another SignedInfo takes no part in the check
        Element signature = Signature.findFirst(signed, "Signature");
        // Inserted as first child, the Object puts a second SignedInfo ahead of the real one in
        // document order; success shows verify picks SignedInfo by its place under Signature.
        Element object = (Element) signature.insertBefore(signed.createElementNS(DS, "Object"), signature.getFirstChild());
        object.appendChild(Signature.findFirst(signed, "SignedInfo").cloneNode(true));
        ((Element) object.getFirstChild()).setAttributeNS(null, "Id", "copy");
        assertTrue(parsed(signed).verify().isSuccess());

        // Changing book to boot alters digested content only, so the failed reference reports
        // INVALID_DIGEST.
        Status changedContent = parsed(Xml.parse(xml.replace("book", "boot"))).verify();
        assertFalse(changedContent.isSuccess());
        assertEquals(Status.ReferenceStatus.INVALID_DIGEST, changedContent.getFailedReference().getStatus());
        String report = changedContent.toString(false);
        // The XPointer locates the failing Reference by element positions: root order, its second
        // element child Signature (after item), that one's first child SignedInfo, then its third
        // child after CanonicalizationMethod and SignatureMethod.
        assertTrue(report, report.contains("Reference: \tReference digest value is invalid\t#xpointer(/*[1]/*[2]/*[1]/*[3]) URI=\"\""));

        Document changedValue = Xml.parse(xml);
        Element value = (Element) changedValue.getElementsByTagNameNS(DS, "SignatureValue").item(0);
        String text = value.getTextContent();
        // Swapping the first base64 character for A, or for B when it already is A, always changes
        // the SignatureValue while keeping it valid base64, so digests still match and only the
        // signature check fails.
        value.setTextContent((text.charAt(0) == 'A' ? "B" : "A") + text.substring(1));
        Status status = parsed(changedValue).verify();
        assertFalse(status.isSuccess());
        assertEquals(Status.INVALID_SIGNATURE, status.getSignatureStatus());
    }

    @Test
    public void dsaSignatureNeedsRandomAndHoldsFortyBytes() throws Exception {
        KeyPair dsa = keys("DSA");
        Signature signature = enveloped(Xml.parse(DOC), DS + "dsa-sha1", null, null);
        // DSA signing without a SecureRandom is rejected with IllegalArgumentException; the
        // two-argument sign below supplies one.
        assertThrows(IllegalArgumentException.class, () -> signature.sign(dsa.getPrivate()));

        Document doc = Xml.parse(DOC);
        enveloped(doc, DS + "dsa-sha1", null, null).sign(dsa.getPrivate(), new SecureRandom());
        Signature reloaded = reloaded(doc);
        // An XML Signature DSA-SHA1 value is r and s, 20 bytes each, concatenated, hence 40
        // decoded bytes.
        assertEquals(40, reloaded.getSignatureValue().getValue().getBytes().length);
        // No KeyInfo was written, so the public key has to be passed in.
        assertTrue(reloaded.verify(dsa.getPublic()).isSuccess());
    }

    @Test
    public void hmacVerifiesWithItsKeyOnly() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1");
        SecretKey key = generator.generateKey();
        Document doc = Xml.parse(DOC);
        // The Integer is the HMAC output length in bits; 160 is the full SHA-1 length.
        enveloped(doc, DS + "hmac-sha1", new Integer(160), null).sign(key);
        String xml = Xml.write(doc);

        assertTrue(parsed(Xml.parse(xml)).verify(key).isSuccess());
        // A different key yields a failed Status, not an exception.
        assertFalse(parsed(Xml.parse(xml)).verify(generator.generateKey()).isSuccess());
        // With HMACOutputLength rewritten to 72, building the Signature from the markup already
        // throws, before any verify.
        assertThrows(IllegalArgumentException.class, () -> parsed(Xml.parse(xml.replace(">160<", ">72<"))));
    }

    @Test
    public void verifyWithCallersKeyKeepsThatKey() throws Exception {
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse(DOC);
        enveloped(doc, RSA_SHA1, null, keyInfo(rsa)).sign(rsa.getPrivate());

        Signature signature = reloaded(doc);
        assertTrue(signature.verify(rsa.getPublic()).isSuccess());
        // The key kept is the very object passed to verify, not one read from the KeyValue.
        assertSame(rsa.getPublic(), signature.getPublicKey());
        // Another RSA key fails although the markup still carries the right KeyValue, so a
        // caller's key takes precedence over KeyInfo.
        assertFalse(signature.verify(keys("RSA").getPublic()).isSuccess());
    }

    @Test
    public void envelopingSignatureOverObject() throws Exception {
        KeyPair rsa = keys("RSA");
        // An empty document with no enveloped transform: the only signed data is the Object added
        // below, referenced by its Id.
        Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Signature signature = new Signature(doc, RSA_SHA1, C14nAlgorithm.WITHOUT_COMMENTS, keyInfo(rsa));
        // The Object gets Id obj and MIME type text/plain, and holds both text and an element
        // taken from another document.
        ObjectElement object = signature.addObject("obj", "text/plain", null);
        object.addText("hello ");
        object.addNode(Xml.parse("<part>world</part>").getDocumentElement());
        signature.addReference("#obj", null, null, SHA1);
        signature.sign(rsa.getPrivate());

        assertTrue(reloaded(doc).verify().isSuccess());
    }

    @Test
    public void externalReferenceThatCannotBeOpenedIsNotResolved() throws Exception {
        // The temp file holds base64 text; the BASE64 transform on the reference decodes it before
        // digesting.
        File file = File.createTempFile("external", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("ZXh0ZXJuYWwgY29udGVudA==".getBytes("UTF-8"));
        out.close();
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse(DOC);
        Signature signature = new Signature(doc.getDocumentElement(), RSA_SHA1, C14nAlgorithm.WITHOUT_COMMENTS, keyInfo(rsa));
        // A file URL reference is read at sign time and read again at every verify, so its outcome
        // depends on the file still existing.
        signature.addReference(file.toURI().toURL().toString(), null, null, SHA1)
            .addTransform(TransformAlgorithm.BASE64);
        signature.sign(rsa.getPrivate());

        Document signed = Xml.reload(doc);
        assertTrue(parsed(signed).verify().isSuccess());
        // written out by DOM Load and Save, which keeps attribute namespaces: the attributes have none
        LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
        // Without the declaration the serializer output is just the document's markup, which
        // Xml.parse reads directly.
        serializer.getDomConfig().setParameter("xml-declaration", false);
        assertTrue(parsed(Xml.parse(serializer.writeToString(doc))).verify().isSuccess());
        // Once the file is deleted, the same reference can no longer be read; verify reports
        // CANNOT_RESOLVE instead of throwing.
        assertTrue(file.delete());
        Status status = parsed(signed).verify();
        assertEquals(Status.ReferenceStatus.CANNOT_RESOLVE, status.getFailedReference().getStatus());
        assertTrue(status.toString(false), status.toString(false).contains("Reference is not resolved"));
    }

    @Test
    public void manifestFailureLeavesSignedInfoValid() throws Exception {
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse("<order><part Id='part'>wheel</part></order>");
        Signature signature = new Signature(doc.getDocumentElement(), RSA_SHA1, C14nAlgorithm.WITHOUT_COMMENTS, keyInfo(rsa));
        // The Object has no Id or MIME type; its Manifest carries Id m, which the SignedInfo
        // reference below targets.
        Manifest manifest = signature.addObject(null, null, null).addManifest("m");
        // Only this manifest reference digests the part element's content.
        manifest.addReference("#part", null, null, SHA1);
        signature.addReference("#m", null, null, SHA1);
        signature.sign(rsa.getPrivate());
        String xml = Xml.write(doc);

        assertTrue(parsed(Xml.parse(xml)).verify().isSuccess());
        // Changing wheel to wheels breaks only the manifest's reference digest; the Manifest
        // markup is unchanged, so SignedInfo and the signature value both stay OK.
        Status status = parsed(Xml.parse(xml.replace("wheel", "wheels"))).verify();
        assertFalse(status.isSuccess());
        assertEquals("m", status.getFailedManifest().getId());
        assertEquals(Status.OK, status.getSignedInfoStatus());
        assertEquals(Status.OK, status.getSignatureStatus());
        // Renaming the Id leaves #part with no target, which surfaces as CANNOT_RESOLVE inside the
        // manifest.
        Status gone = parsed(Xml.parse(xml.replace("Id=\"part\"", "Id=\"gone\""))).verify();
        assertEquals(Status.ReferenceStatus.CANNOT_RESOLVE, gone.getFailedReference().getStatus());
    }

    @Test
    public void soapSignatureFindsBodyByWsuId() throws Exception {
        KeyPair rsa = keys("RSA");
        Document doc = Xml.parse("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'"
            + " xmlns:wsu='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd'>"
            + "<s:Header/><s:Body wsu:Id='body'><pay Id='other'>10</pay></s:Body></s:Envelope>");
        // The markup has no whitespace between elements, so the first child of Envelope is Header,
        // where the Signature goes.
        Element header = (Element) doc.getDocumentElement().getFirstChild();
        Signature signature = new Signature(header, RSA_SHA1, C14nAlgorithm.WITHOUT_COMMENTS, keyInfo(rsa));
        // In SOAP mode #body has to match the wsu:Id on Body.
        signature.setSoapMode(true);
        signature.addReference("#body", null, null, SHA1);
        signature.sign(rsa.getPrivate());
        String xml = Xml.write(doc);

        Signature parsed = parsed(Xml.parse(xml));
        assertTrue(parsed.isSoapSignature());
        assertTrue(parsed.verify().isSuccess());
        // Changing the amount inside Body fails verification, so the reference digested Body and
        // its content.
        assertFalse(parsed(Xml.parse(xml.replace(">10<", ">99<"))).verify().isSuccess());
    }

    @Test
    public void versionPrintsWatermark() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so output goes back to the
        // console even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints the class name and version joined by a colon, with no line break.
        assertEquals("com.hp.security.xml.dsig.Version:0.4.3", printed.toString());
        assertEquals("0.4.3", Version.getShort());
    }
}
