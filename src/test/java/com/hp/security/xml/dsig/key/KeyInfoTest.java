/*
 * Checks that KeyInfo and its parts read keys and certificates from XML and keep them through
 * write-out. An X509 chain from a PKCS12 resource comes back in chain order and must agree with
 * the issuer serial and any KeyValue beside it. RSA, DSA and DH KeyValues survive serialization
 * and still sign or agree a secret, originator KeyInfo is refused by the other KeyInfo types, and
 * a RetrievalMethod resolves a same-document Id. The helpers parse one element, run a JCA sign and
 * verify over a fixed message, and build X509Data text by hand.
 */
package com.hp.security.xml.dsig.key;

import static com.hp.security.xml.dsig.SignatureTest.*;
import static org.junit.Assert.*;

import com.hp.security.xml.Xml;
import com.hp.security.xml.dsig.Signature;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyInfoTest {

    static Element element(String xml) throws Exception {
        return Xml.parse(xml).getDocumentElement();
    }

    /**
     * Signing a fixed string with the private key and checking it with the public one proves a key
     * read back from XML is usable, not merely equal.
     */
    static boolean verifies(PrivateKey privateKey, PublicKey publicKey, String algorithm) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance(algorithm);
        signer.initSign(privateKey);
        signer.update("data".getBytes("UTF-8"));
        byte[] value = signer.sign();
        java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
        verifier.initVerify(publicKey);
        verifier.update("data".getBytes("UTF-8"));
        return verifier.verify(value);
    }

    /** The certificates in the order given, the first one being the leaf, MIME base64 after it. */
    static String x509Data(String serial, Certificate... certs) throws Exception {
        X509Certificate leaf = (X509Certificate) certs[0];
        // The issuer name comes from the leaf, but the serial is passed in so a test can supply
        // one that does not match the leaf.
        String xml = "<KeyInfo xmlns='" + DS + "'><X509Data><X509IssuerSerial><X509IssuerName>"
            + leaf.getIssuerX500Principal().getName() + "</X509IssuerName><X509SerialNumber>"
            + serial + "</X509SerialNumber></X509IssuerSerial>"
            + "<X509SubjectName>cn=alice, o=example</X509SubjectName>";
        for (int i = 0; i < certs.length; i++) {
            // The leaf uses plain base64 and later certificates the MIME encoder, which breaks
            // lines every 76 characters, so parsing has to accept both forms.
            Base64.Encoder encoder = i == 0 ? Base64.getEncoder() : Base64.getMimeEncoder();
            xml += "<X509Certificate>" + encoder.encodeToString(certs[i].getEncoded()) + "</X509Certificate>";
        }
        return xml + "</X509Data></KeyInfo>";
    }

    @Test
    public void x509ChainIsOrderedAndItsLeafKeyVerifies() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(getClass().getResourceAsStream("/chain.p12"), "secret".toCharArray());
        // Index 0 is the leaf; the call below shows index 2 is the root and index 1 the
        // intermediate.
        Certificate[] chain = store.getCertificateChain("leaf");
        X509Certificate leaf = (X509Certificate) chain[0];

        // leaf, root, intermediate: the root is passed over before the intermediate is appended
        KeyInfo keyInfo = new KeyInfo(element(x509Data(leaf.getSerialNumber().toString(), leaf, chain[2], chain[1])));
        // The KeyInfo's public key is taken from the leaf certificate.
        assertEquals(leaf.getPublicKey(), keyInfo.getPublicKey());
        Document doc = Xml.parse("<order>book</order>");
        enveloped(doc, RSA_SHA1, null, keyInfo).sign((PrivateKey) store.getKey("leaf", "secret".toCharArray()));
        Signature reloaded = reloaded(doc);
        assertTrue(reloaded.verify().isSuccess());

        // getCertificateChain must give the key store's order although the markup listed the root
        // before the intermediate.
        Element x509 = (Element) Signature.find(reloaded.getTopElement(), "X509Data").item(0);
        assertArrayEquals(chain, new X509Data(x509).getCertificateChain());
        // One more than the leaf's serial no longer names the leaf, so building the KeyInfo
        // throws.
        String otherSerial = leaf.getSerialNumber().add(BigInteger.ONE).toString();
        assertThrows(IllegalArgumentException.class, () -> new KeyInfo(element(x509Data(otherSerial, leaf, chain[1]))));

        // a KeyValue beside the certificate must hold the certificate's key
        Element same = element(x509Data(leaf.getSerialNumber().toString(), leaf));
        new KeyValue((RSAPublicKey) leaf.getPublicKey()).appendTo(same);
        assertEquals(leaf.getPublicKey(), new KeyInfo(same).getPublicKey());
        Element other = element(x509Data(leaf.getSerialNumber().toString(), leaf));
        new KeyValue((RSAPublicKey) keys("RSA").getPublic()).appendTo(other);
        assertThrows(IllegalArgumentException.class, () -> new KeyInfo(other));
        // X509Data holding only a subject name still parses, and its toString shows that name.
        Element named = element("<X509Data xmlns='" + DS + "'><X509SubjectName>cn=alice</X509SubjectName></X509Data>");
        assertTrue(new X509Data(named).toString().contains("cn=alice"));
    }

    @Test
    public void keyValuesSurviveWriteOutAndParse() throws Exception {
        KeyPair rsa = keys("RSA");
        KeyPair dsa = keys("DSA");
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        KeyPair dhPair = dh.generateKeyPair();
        KeyValue[] values = { new KeyValue((RSAPublicKey) rsa.getPublic()),
            new KeyValue((DSAPublicKey) dsa.getPublic()),
            new KeyValue((DHPublicKey) dhPair.getPublic()) };
        Document doc = Xml.parse("<keys/>");
        // Each KeyInfo lands under the same root, and the loop below matches them to values by
        // index, so document order must follow insertion order.
        new KeyInfo(values[0], "alice").insertAt(doc.getDocumentElement());
        new KeyInfo(values[1]).insertAt(doc.getDocumentElement());
        new KeyInfo(values[2]).insertAt(doc.getDocumentElement());
        new OriginatorKeyInfo(values[0], "bob").insertAt(doc.getDocumentElement());

        Document reloaded = Xml.reload(doc);
        NodeList infos = reloaded.getElementsByTagNameNS(DS, "KeyInfo");
        for (int i = 0; i < values.length; i++) {
            // KeyValue equality is checked only after the full write-out and parse.
            assertEquals(values[i], new KeyInfo((Element) infos.item(i)).getKeyValue());
        }
        KeyInfo rsaInfo = new KeyInfo((Element) infos.item(0));
        assertEquals("alice", rsaInfo.getKeyName());
        assertTrue(verifies(rsa.getPrivate(), rsaInfo.getPublicKey(), "SHA256withRSA"));
        assertTrue(verifies(dsa.getPrivate(), new KeyInfo((Element) infos.item(1)).getPublicKey(), "SHA1withDSA"));
        // the DH key read back is a whole key: it compares by encoding and agrees the same secret
        KeyInfo dhInfo = new KeyInfo((Element) infos.item(2));
        assertEquals(new KeyInfo(values[2]), dhInfo);
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(dhPair.getPrivate());
        // The original public key gives the reference secret; repeating the agreement with the key
        // read back must produce the same bytes.
        agreement.doPhase(dhPair.getPublic(), true);
        byte[] secret = agreement.generateSecret();
        agreement.init(dhPair.getPrivate());
        agreement.doPhase(dhInfo.getPublicKey(), true);
        assertArrayEquals(secret, agreement.generateSecret());

        Element originator = (Element) reloaded.getElementsByTagNameNS(DS, "OriginatorKeyInfo").item(0);
        assertEquals("bob", new OriginatorKeyInfo(originator).getKeyName());
        // An OriginatorKeyInfo element is refused both by RecipientKeyInfo and by plain KeyInfo.
        assertThrows(IllegalArgumentException.class, () -> new RecipientKeyInfo(originator));
        assertThrows(IllegalArgumentException.class, () -> new KeyInfo(originator));
        // An unknown child inside KeyInfo is rejected rather than ignored.
        assertThrows(IllegalArgumentException.class,
            () -> new KeyInfo(element("<KeyInfo xmlns='" + DS + "'><Other/></KeyInfo>")));
    }

    @Test
    public void retrievalMethodFindsReferencedElement() throws Exception {
        // The target element with Id k sits beside KeyInfo and contains a comment.
        Document doc = Xml.parse("<doc><KeyInfo xmlns='" + DS + "'><RetrievalMethod URI='#k'/></KeyInfo>"
            + "<key Id='k'>secret<!-- kept --></key></doc>");
        KeyInfo keyInfo = new KeyInfo((Element) doc.getDocumentElement().getFirstChild());
        Element key = keyInfo.getRetrievalMethod().retrieveReferencedElement();
        // The retrieved element equals a comment-free copy, while the assertion below shows the
        // comment is still in the source document, so it is dropped only from the returned
        // element.
        assertTrue(key.isEqualNode(element("<key Id='k'>secret</key>")));
        assertEquals(" kept ", doc.getDocumentElement().getLastChild().getLastChild().getNodeValue());
    }
}
