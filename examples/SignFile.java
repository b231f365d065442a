/*
 * Signs or verifies the XML file named by the first argument. It parses the file namespace-aware
 * and looks for a Signature element. If none is found, it makes a 2048-bit RSA key pair and
 * attaches an enveloped RSA-SHA1 signature to the root element, with the public key in KeyInfo. It
 * then signs, writes the result to a sibling file and parses that file back. Either way it
 * verifies the first Signature found, prints the status and exits with 0 on success or 1
 * otherwise.
 */
import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;
import com.hp.security.xml.dsig.key.KeyInfo;
import com.hp.security.xml.dsig.key.KeyValue;
import com.hp.security.xml.dsig.reference.TransformAlgorithm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Signs an XML file (enveloped, RSA, a key made on the spot) into NAME.signed.xml, reads that
 * back, verifies it and prints the status. A file that already holds a signature is only verified.
 */
public class SignFile {
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, DOM nodes carry no local name or namespace URI, so lookups
        // by namespace and local name would fail.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        Document doc = parse(file);
        if (Signature.findFirst(doc, "Signature") == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            Signature signature = new Signature(doc.getDocumentElement(), DS + "rsa-sha1",
                C14nAlgorithm.WITHOUT_COMMENTS, new KeyInfo(new KeyValue((RSAPublicKey) keys.getPublic())));
            // The empty URI references the whole document, and the enveloped transform drops the
            // Signature from the digested content, since the signature sits inside the document it
            // signs.
            signature.addReference("", null, null, DS + "sha1").addTransform(TransformAlgorithm.ENVELOPED_SIGNATURE);
            signature.sign(keys.getPrivate());

            // The optional group matches a trailing .xml or nothing: "order.xml" becomes
            // "order.signed.xml", and "order" becomes "order.signed.xml" too; the match is
            // case-sensitive, so "a.XML" becomes "a.XML.signed.xml".
            file = new File(args[0].replaceFirst("(\\.xml)?$", ".signed.xml"));
            try (OutputStream out = new FileOutputStream(file)) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            }
            System.out.println("Signed into " + file);
            // Verification then runs on the tree read back from the written file, not on the tree
            // still in memory.
            doc = parse(file);
        }
        Status status = new Signature(Signature.findFirst(doc, "Signature")).verify();
        status.printStatus(System.out, false);
        // The exit code lets scripts tell a good signature from a bad one.
        System.exit(status.isSuccess() ? 0 : 1);
    }
}
