/*
 * Builds and checks XML digital signatures in the 2000/09 xmldsig namespace over DOM trees. A
 * Signature is built in one of two ways. Parsing an existing Signature element leaves it ready
 * only for verification. Creating an empty one under an insertion node is for signing: callers add
 * references and objects, then call one of the sign methods. Signing digests the manifest and
 * SignedInfo references, canonicalizes the SignedInfo element and writes a SignatureValue right
 * after it. Verification rechecks the references and then the RSA, DSA or HMAC value. The integer
 * m_state enforces this order of calls, and the helper methods let SignedInfo, KeyInfo and
 * ObjectElement create elements in the same document with the same prefix.
 */
package com.hp.security.xml.dsig;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Canonicalizer;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.JceUtils;
import com.hp.security.xml.common.util.SoapUtils;
import com.hp.security.xml.common.xpath.XPathUtil;
import com.hp.security.xml.dsig.key.KeyInfo;
import com.hp.security.xml.dsig.reference.Reference;
import com.hp.security.xml.dsig.signed.ObjectElement;
import com.hp.security.xml.dsig.signed.SignatureMethod;
import com.hp.security.xml.dsig.signed.SignedInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Represents Signature.
 *
 */
public class Signature {

    /**
     * Namespace URI shared by every element this class creates or accepts; each algorithm URI
     * below is formed by appending a fragment to it.
     */
    private static final String XMLNS_DSIG_2000_09 = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XMLNS_ATTR_NAME = "xmlns";
    private static final String TAG_NAME = "Signature";
    private static final String ATTR_ID_NAME = "Id";
    /**
     * XMLDSIG_ALGS, JCESIGN_ALGS and DOES_SIGNALG_NEED_RAND are parallel arrays indexed by RSA_ID
     * and DSA_ID. Index 0 maps the rsa-sha1 URI to SHA1withRSA with no random needed. Index 1 maps
     * dsa-sha1 to SHA1withDSA and demands a SecureRandom when signing.
     */
    private static String[] XMLDSIG_ALGS = {
        XMLNS_DSIG_2000_09 + "rsa-sha1",
        XMLNS_DSIG_2000_09 + "dsa-sha1"
    };
    private static String[] JCESIGN_ALGS = {
        "SHA1withRSA",
        "SHA1withDSA"
    };

    /**
     * Key algorithm names kept in the same index order as JCESIGN_ALGS.
     */
    static final String[] JCESIGNKEY_ALGS = {
        "RSA",
        "DSA"
    };

    /**
     * XMLMAC_ALGS and JCEMAC_ALGS are parallel too: findJCEMacAlg maps the hmac-sha1 URI to
     * HmacSHA1 and any other URI to null.
     */
    private static String[] XMLMAC_ALGS = {
        XMLNS_DSIG_2000_09 + "hmac-sha1"
    };
    private static String[] JCEMAC_ALGS = {
        "HmacSHA1"
    };

    /**
     * Read only in findJCESigAlg, at the matched index, to reject a null SecureRandom for DSA.
     */
    static final boolean[] DOES_SIGNALG_NEED_RAND = {
        false,true
        //RSA does not need a secure random signing
    };

    static final int RSA_ID = 0;
    static final int DSA_ID = 1;

    

    /**
     * Id attribute read from a parsed element; DOM getAttribute gives an empty string when the
     * attribute is absent, and signing instances leave this null.
     */
    private String m_Id = null;
    /**
     * Prefix for created elements, or null for the default namespace; it is never stored empty or
     * padded because the signing constructor trims it first.
     */
    private String m_namespacePrefix = null;

    private SignedInfo m_signedInfo = null;
    private SignatureValue m_signatureValue = null;
    private Element m_SigValElt = null;
    private KeyInfo m_keyInfo = null;
    /**
     * Key used by the last public-key verification, either passed in or taken from KeyInfo; null
     * until such a verification runs.
     */
    private PublicKey m_pubKey = null;

    /**
     * Used by verify() only for an HMAC signature when no key is passed in; set through
     * setSecretKey.
     */
    private SecretKey m_secretKey = null ;  // for MAC

    /**
     * References added while signing, kept alongside SignedInfo's own list; null on parsed
     * instances, which can never reach addReference's allowed states.
     */
    private Vector/*<Reference>*/ m_references = null;
    /**
     * Object children, parsed or added; their manifests are digested when signing and checked when
     * verifying.
     */
    private Vector/*<ObjectElement>*/ m_objects = new Vector();

    /**
     * Lifecycle: a parsed instance goes straight to SIGN_OBJECT_READY_FOR_VERIFY. A signing
     * instance starts at SIGN_INITIALIZED, moves to SIGN_ADDED_REF after the first reference, then
     * to SIGN_AFTER_SIGNED. So sign needs at least one addReference call first, and verify works
     * only after parsing or signing.
     */
    private int m_state = BEFORE_INIT;
    /**
     * Parent the signature was attached to at construction; null when the signing constructor got
     * no node and built its own document.
     */
    private Node m_insertionNode = null;

    private static int BEFORE_INIT = 0;
    private static int SIGN_INITIALIZED = 1;
    private static int SIGN_ADDED_REF = 2;
    private static int SIGN_AFTER_SIGNED = 3;
    private static int SIGN_OBJECT_READY_FOR_VERIFY = 4;


    //control after any failure
    private boolean m_exitOnFailure = false;
    /**
     * The Signature element itself, either parsed or built for signing; created children are
     * appended under it and getBytesToSign searches from it.
     */
    private Element m_element = null;


    /**
     * Decides whether the Id getters report the SOAP Id namespace, prefix and names; parsed
     * instances take it from the element, signing instances from setSoapMode.
     */
    private boolean m_isSoapMode = false;
    //is the Signature element used for soap ?

    private boolean m_allowSettingSoapMode = false;
    //set to true only in constructor for signing

    /**
     *  Any Signature Elt given as argument for verification will be assumed we want to verify it.
     * @param sigElt signature element given as argument for verification
     */
    public Signature(Element sigElt) throws
    CertificateException, NoSuchProviderException, NoSuchAlgorithmException {
        // SOAP mode for a parsed signature comes from the element and cannot be changed later,
        // since m_allowSettingSoapMode stays false on this path.
        m_isSoapMode = SoapUtils.isSoapSignature(sigElt);


        // Only the local name is compared here, so any prefix is accepted; the namespace check
        // below then rejects a Signature element from any other namespace.
        if (!getTagName().equals(sigElt.getLocalName())){
            throw new IllegalArgumentException(
                "Element tag tag shoud be \""
                + getTagName()
                + "\", not \""
                + sigElt.getLocalName()
                + "\""
            );
        }
        if (!getNamespaceURI().equals(sigElt.getNamespaceURI())) {
            throw new IllegalArgumentException(
                "Element namespace should be in \""
                + getNamespaceURI()
                + "\" name space, not \""
                + sigElt.getNamespaceURI()
                + "\""
            );
        }

        m_Id = sigElt.getAttribute(ATTR_ID_NAME);
        NodeList children = sigElt.getChildNodes();
        int nChild = children.getLength();

        // Only immediate children in the xmldsig namespace are read; text, comments and foreign
        // elements are skipped, and unknown dsig children are ignored without error.
        for (int k = 0; k < nChild; ++k) {
            Node child = children.item(k);
            if (!(child instanceof Element)) continue;
            if (!getNamespaceURI().equals(child.getNamespaceURI())) continue;

            Element elt = (Element) child;
            String eltName = elt.getLocalName();
            // SignedInfo, SignatureValue and KeyInfo may each occur at most once, checked as they
            // are met, while any number of Object elements is accepted; the order of the children
            // is not enforced.
            if (SignedInfo.getTagName().equals(eltName)) {
                if (m_signedInfo != null){
                    throw new IllegalStateException("Signature may have only one SignedInfo child element");
                }
                else     {
                    m_signedInfo = new SignedInfo(elt, this);
                }
                continue;
            }

            if (SignatureValue.getTagName().equals(eltName)) {
                if (m_signatureValue != null){
                    throw new IllegalStateException("Signature may have only one SignatureValue child element");
                }
                else{
                    m_signatureValue = new SignatureValue(elt);
                }
                continue;
            }

            if (KeyInfo.getClassTagName().equals(eltName)) {
                if (m_keyInfo != null){
                    throw new IllegalStateException("Signature may have no more then one KeyInfo child element");
                }
                else{
                    m_keyInfo = new KeyInfo(elt);
                }
                continue;
            }
            
            if (ObjectElement.getTagName().equals(eltName)) {
                m_objects.addElement(new ObjectElement(elt, this));
            }

        } // for  all children of signature elt
        // SignedInfo and SignatureValue are mandatory and KeyInfo is optional; without KeyInfo,
        // verify() needs a key argument or, for HMAC, a preset secret key.
        if (m_signedInfo == null) {
            throw new IllegalStateException("SignedInfo element is not among immediate children");
        }
        if (m_signatureValue == null){
            throw new IllegalStateException("SignatureValue element is not among immediate children");
        }
        // The element and the verify-ready state are set only after every check has passed.
        m_element = sigElt;
        m_state = SIGN_OBJECT_READY_FOR_VERIFY;

    } // constructor from elt

    /**
     *
     * Construct a new signature for signing. Construction is complete after all refs have been added and a Sign(priv,rand)
     * operation is called
     * @param  insertionNode: a child of this node will be created to contain the signature
     * @param signatureMethod signature method (e.g. DSA, HMAC-SHA1)
     * @param  c14nMethod is the canonicalization method
     */
    public Signature(
        Node insertionNode,
        String signatureMethod,
        C14nAlgorithm c14nMethod,
        KeyInfo keyInfo
    )
    {
        // Delegates with no namespace prefix, so the elements use a default namespace declaration.
        this(insertionNode, signatureMethod, c14nMethod, null, keyInfo);
    }

    /**
     *
     * Construct a new signature for signing. Construction is complete after all refs have been added and a Sign(priv,rand)
     * operation is called
     * @param  insertionNode: a child of this node will be created to contain the signature
     * @param signatureMethod signature method (e.g. DSA, HMAC-SHA1)
     * @param  c14nMethod is the canonicalization method
     * @param namespacePrefix if not null then namespace prefix to use for the element. If null - namespace by default
     */
    public Signature(
        Node insertionNode,
        String signatureMethod,
        C14nAlgorithm c14nMethod,
        String namespacePrefix,
        KeyInfo keyInfo
    )
    {
        // Delegates with no HMACOutputLength, so an HMAC result is kept at full length.
        this(insertionNode, signatureMethod, null, c14nMethod, namespacePrefix, keyInfo);
    }


    /**
     * Construct a new signature for signing. Construction is complete after all refs have been added and a Sign(priv,rand)
     * operation is called
     * @param  insertionNode: a child of this node will be created to contain the signature
     * @param signatureMethod signature method (e.g. DSA, HMAC-SHA1)
     * @param  c14nMethod is the canonicalization method
     * @param namespacePrefix if not null then namespace prefix to use for the element. If null - namespace by default
     */
    public Signature(
        Node insertionNode,
        String signatureMethod,
        Integer hmacOutputLength,
        C14nAlgorithm c14nMethod,
        String namespacePrefix,
        KeyInfo keyInfo
        
    ) {

        // idValue stays null, so the SignedInfo built below gets no Id.
        String idValue = null;
        Node before = null;
        // Only instances built for signing may change SOAP mode later.
        m_allowSettingSoapMode = true;

        // A prefix that is blank after trimming falls back to the default namespace; for example "
        // ds " becomes ds, giving a ds:Signature tag and an xmlns:ds declaration.
        if (namespacePrefix != null) {
            namespacePrefix = namespacePrefix.trim();
            if (namespacePrefix.length() > 0) {
                m_namespacePrefix = namespacePrefix;
            }
        }

        Document doc;
        // There are three cases. A null node builds a fresh namespace-aware document but attaches
        // the signature nowhere, so the caller places it with insertAt. A Document receives the
        // signature as a direct child. Any other node gets a trailing newline text node, and the
        // signature is inserted in front of it.
        if (insertionNode == null)
        {
            doc = newDocument(); // get a new document
        }
        else if (insertionNode.getNodeType() == Node.DOCUMENT_NODE)
        {
            doc = (Document) insertionNode;
            m_insertionNode = insertionNode;
        }
        else
        {
            m_insertionNode = insertionNode;
            doc = m_insertionNode.getOwnerDocument();

            // The newline is appended first so that the signature lands as the last element child,
            // followed by a line break.
            before = doc.createTextNode( "\n" ); // the signature is inserted before this new line
            before = m_insertionNode.appendChild( before );
        }

        
        m_references = new Vector();

        //create the DOM parent element
        m_element = createElementWithNS(getTagName(), doc);
        // end create DOM elt

        //stores reference to the signedInfo
        // creates children of the element and append children elt to it
        m_signedInfo = new SignedInfo(
            this,
            c14nMethod,
            signatureMethod,
            hmacOutputLength,
            idValue
        );

        // SignedInfo is the first child and KeyInfo, when given, follows it; the SignatureValue
        // created at signing time is slotted between the two.
        m_element.appendChild(m_signedInfo.getElement());

        if (keyInfo != null)
        {
            m_keyInfo = keyInfo;
            m_keyInfo.insertAt(this, m_element);
        }

        // append as last step
        if (m_insertionNode != null) {
            appendSignatureAsChildOf(insertionNode, before);
        }
        m_state = SIGN_INITIALIZED;
    } // end instantiation


    /**
     * Uses insertBefore when a marker node exists and appendChild otherwise; a Document insertion
     * node has no marker, so it gets the element appended. Returns the inserted element.
     */
    private Element appendSignatureAsChildOf(Node signatureParent, Node before){
        Element result = null;
        if (before != null){
            result = (Element) signatureParent.insertBefore(m_element, before);
        }
        else{
            result = (Element) signatureParent.appendChild(m_element);
        }
        return result;
    }

    /**
     * Allowed only on a signing instance before signing; parsed or already signed instances throw
     * IllegalStateException. Each call creates the Reference inside SignedInfo, records it locally
     * and moves the state to SIGN_ADDED_REF, which is what makes sign legal.
     */
    public Reference addReference(
        String URI,
        String type,
        String id    ,
        String digestalg
    ) {
        if (m_state != SIGN_INITIALIZED && m_state != SIGN_ADDED_REF){
            throw new IllegalStateException("cannot add reference unless after init or after having added a reference");
        }

        Reference ref = m_signedInfo.addReference(URI,type,id,digestalg);
        m_references.add(ref);
        m_state = SIGN_ADDED_REF;
        return ref;
    }

    /**
     * Builds the Signature element with the current prefix and declares its namespace as an
     * attribute in the xmlns namespace, so the declaration is present in the tree itself and not
     * only implied by the element's namespace URI.
     */
    private Element createElementWithNS(String tagName, Document doc) {
         Element elt =
            doc.createElementNS(
                getNamespaceURI(),
                createTagWithNamespacePrefix(getTagName())
            );
         elt.setAttributeNS("http://www.w3.org/2000/xmlns/", getNamespaceAttributeName(), getNamespaceURI());
         return elt;
    }


    /**
     * Manifest references inside Object elements are digested before the SignedInfo references;
     * both sign methods call this before taking the bytes to sign.
     */
    private void resolveReferences() {
      resolveManifestReferences();

      // digest the references of the SignedInfo
      m_signedInfo.digestReferences();
    }


    private void resolveManifestReferences() {
      Enumeration en = m_objects.elements();

      // digest all the references in each of the manifests
      // which are contained in the object elements
      while (en.hasMoreElements()) {
        ((ObjectElement) en.nextElement()).digestManifestReferences();
      }
    }


    /**
     * Verify all these XMLSignature's References.
     */
    private boolean verifyReferences(Status status) {
      // A SignedInfo reference failure is recorded as the signedInfo status. Unless exit on
      // failure is set, the manifests are still checked, and the return value then reflects only
      // that manifest check.
      if (!getSignedInfo().verifyReferences(status)) {

        status.setSignedInfoStatus(Status.INVALID_REFERENCE);

        if (m_exitOnFailure) {
          return false;
        }
      }

      // Verify Manifests
      return verifyManifestReferences(status);
    }


    /**
     * Returns false if any object's manifest fails, and true when there are no objects. With exit
     * on failure set it stops at the first failing object; otherwise every object is checked so
     * the status collects all failures.
     */
    private boolean verifyManifestReferences(Status status) {
      boolean verify = true;

      Enumeration en = m_objects.elements();

      // verify all the Manifest references of all the objects
      while (en.hasMoreElements()) {
        ObjectElement oe = (ObjectElement)en.nextElement();
        if (!oe.verifyManifestReferences(status)) {
            verify = false;
            if (m_exitOnFailure){
               break;
            }
        }
      }
      return verify;
    }


    /**
     * Signs the SignedInfo after all references have been added.
     * @param privKey, privKey used by sign.
     * @param rand random generated.
     */
    public void sign(PrivateKey privKey, SecureRandom rand) throws
        InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] signatureValue;

        // Requires at least one added reference; a second call throws, because the first one moves
        // the state to SIGN_AFTER_SIGNED.
        if (m_state == SIGN_ADDED_REF || m_state == BEFORE_INIT) {
            SignatureMethod signedMethod = m_signedInfo.getSignatureMethod();
            // Maps the SignatureMethod URI to a JCE name and rejects a null random for DSA before
            // any work is done; for rsa-sha1 this gives SHA1withRSA.
            String jceAlgName = findJCESigAlg( signedMethod.getSignatureMethod(),rand);
            java.security.Signature sig = null;

            // JceUtils splits the JCE name into the algorithm and provider passed to getInstance;
            // a missing provider is reported as NoSuchAlgorithmException, keeping the declared
            // exceptions unchanged.
            String[] jceAlgDelim = JceUtils.getSignatureAlgorithm(jceAlgName);
            try {
                sig = java.security.Signature.getInstance(jceAlgDelim[0], jceAlgDelim[1]);
            } catch (NoSuchProviderException e1) {
                throw new NoSuchAlgorithmException(e1.getMessage());
            }
            // before computing the signature, must digest the references
            resolveReferences();

            sig.initSign(privKey, rand);
            // getBytesToSign canonicalizes the SignedInfo found under the signature element, using
            // the algorithm named by its own CanonicalizationMethod.
            sig.update(getBytesToSign());

            // DSA output is re-encoded into the XML signature form, while RSA output is kept as it
            // is.
            signatureValue = convertToXMLSigEncoding(jceAlgName,sig.sign());
            m_signatureValue = new SignatureValue( this, signatureValue);

            Element sigValElt = m_signatureValue.getElement();
            // Inserting before SignedInfo's next sibling places the value right after SignedInfo;
            // if SignedInfo has no next sibling, DOM insertBefore with a null reference appends it
            // at the end.
            m_element.insertBefore(sigValElt, m_signedInfo.getElement().getNextSibling());

            m_state = SIGN_AFTER_SIGNED;

        } else {
            throw new IllegalStateException("unless used in deprecated form, can only sign after added ref state");
        }
    }


    /**
     * Signs the SignedInfo after all references have been added, without a secure random.
     * @param privKey, privKey used by sign.
     * @exception InvalidKeyException
     */
    public void sign(PrivateKey privKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // Usable only for RSA: for DSA, findJCESigAlg throws IllegalArgumentException because no
        // SecureRandom is given.
        sign(privKey,null);
    }

    /**
     * HMAC counterpart of sign(PrivateKey, SecureRandom), with the same state rule; it uses the
     * MAC table instead of the signature table.
     */
    public void sign(SecretKey  secretKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        if (m_state == SIGN_ADDED_REF || m_state == BEFORE_INIT) {

           SignatureMethod signedMethod = m_signedInfo.getSignatureMethod();
           String[] jceAlgDelim = findJCEMacAlg(signedMethod.getSignatureMethod());
           // The optional HMACOutputLength from SignatureMethod is in bits and truncates the MAC
           // below.
           Integer hmacOutputLength = signedMethod.getHmacOutputLength();

          // before computing the signature, must digest the references
           resolveReferences();

           byte[] signatureValue;
           Mac mac = null;
           try {
               mac = Mac.getInstance(jceAlgDelim[0], jceAlgDelim[1]);
           } catch (NoSuchProviderException npe) {
               throw new NoSuchAlgorithmException(npe.getMessage());
           }
           mac.init(secretKey);
           mac.update(getBytesToSign());

           // For example, HMAC-SHA1 yields 20 bytes; an output length of 80 keeps the first 10
           // bytes.
           signatureValue = truncateHmac(mac.doFinal(), hmacOutputLength);

           m_signatureValue = new SignatureValue( this, signatureValue);
           // Same placement as the public-key path: the value goes directly after SignedInfo.
           m_element.insertBefore(m_signatureValue.getElement(), m_signedInfo.getElement().getNextSibling());
           m_state = SIGN_AFTER_SIGNED;

        } else {
            throw new IllegalStateException("unless used in deprecated form, can only sign after added ref state");
        }
    }


    /**
     * Dispatches on the JCE name rather than the URI. SHA1withRSA passes the bytes through,
     * SHA1withDSA converts the JCE signature through JceUtils.decodeBER, and any other name throws
     * UnsupportedOperationException.
     */
    private byte[] convertToXMLSigEncoding(String jceSigName, byte[] value ) throws SignatureException{
        if (JCESIGN_ALGS[RSA_ID].equals(jceSigName)){
           return value;
        }
        else if (JCESIGN_ALGS[DSA_ID].equals(jceSigName)){
           return JceUtils.decodeBER(value);
        }
        throw new UnsupportedOperationException("operation not supported for "+jceSigName);
    }

    /**
     * Inverse of convertToXMLSigEncoding, used before verification: DSA values from the document
     * are turned back into the JCE form through JceUtils.encodeBER.
     */
    private byte[] convertFromXMLSigEncoding(String jceSigName, byte[] value ) throws SignatureException{
        if (JCESIGN_ALGS[RSA_ID].equals(jceSigName)){
           return value;
        }
        else if (JCESIGN_ALGS[DSA_ID].equals(jceSigName)){
           return JceUtils.encodeBER(value);
        }
        throw new UnsupportedOperationException("operation not supported for "+value);
    }

    /**
     * The length is in bits and must be a multiple of 8, and null keeps the whole MAC. With a
     * 20-byte MAC, 160 returns the same array and 80 returns a new array holding the first 10
     * bytes. 84 fails the multiple-of-8 check, and 168 asks for 21 bytes and throws.
     */
    private static byte[] truncateHmac(byte[] bytes, Integer hmacOutputLength){

        byte[] result = null;

        if (hmacOutputLength == null){
            result = bytes;
        }
        else{
            int hmacBitLn = hmacOutputLength.intValue();
            if (hmacBitLn % 8 != 0){
                throw new IllegalArgumentException("HMACOutputLength must be of factor 8");
            }

            int targetByteLen = hmacBitLn/8;
            if (targetByteLen == bytes.length){
                result = bytes;
            }
            else if (targetByteLen <= bytes.length){
                result = new byte[targetByteLen];
                System.arraycopy(bytes, 0, result, 0, targetByteLen);
            }
            else{
                throw new IllegalArgumentException(
                    "HMACOutputLength must be less than "+
                    bytes.length
                );
            }

        }
        return result;
    }

    /**
     * Finds the first SignedInfo in the xmldsig namespace at or below m_element by XPath, not
     * through m_signedInfo, and canonicalizes it with the algorithm named in SignedInfo's
     * CanonicalizationMethod.
     */
    private byte[] getBytesToSign(){
        byte[] result = null;
        C14nAlgorithm c14nMethod =
            m_signedInfo.getCanonicalizationMethod().getAlgorithm();
       Element signedInfoElt =
           findFirst(getTopElement(), SignedInfo.getTagName());
       Canonicalizer cs = new Canonicalizer(
           signedInfoElt,
           c14nMethod
       );
       result = cs.getValue();
       return result;
    }


    /**
     * Called only when the signing constructor gets no insertion node. It is synchronized, so
     * factory creation runs for one caller at a time; a parser configuration failure is raised as
     * an Error, not a checked exception.
     */
    private static synchronized Document newDocument(){

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(true);
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = null;
        try {
            builder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e){
            throw new Error("Failure in initializer\n "+e.getMessage());
        }
        return builder.newDocument();

    }

    public final String getId() {
        return m_Id;
    }

    public final String getNamespacePrefix() {
        return m_namespacePrefix;
    }

    /**
     * Returns null until a public-key verification has run.
     */
    public PublicKey getPublicKey() {
        return m_pubKey;
    }


    public SignedInfo getSignedInfo() {
         return m_signedInfo;
    }

    /**
     * @return SignatureValue
     */
    public final SignatureValue getSignatureValue() {
        return m_signatureValue;
    }
    /**
     * @return KeyInfo
     */
    public final KeyInfo getKeyInfo() {
        return m_keyInfo;
    }

    /**
     * @return  m_objects
     */
    public final List getObjects() {
        // Returns the internal vector itself, so changes made through the list change this
        // signature's objects.
        return m_objects;
    }

    /**
     * @return SecretKey
     */
    public final SecretKey getSecretKey() {
        return m_secretKey;
    }
    /**
     * @param secretKey
     */
    public final void setSecretKey(SecretKey secretKey) {
        // Must be called before verify() on an HMAC signature when no key is passed in.
        m_secretKey=secretKey;
    }

    /**
     * When true, verification returns at the first failing check instead of collecting all
     * failures in the Status.
     */
    public boolean isExitOnFailure() {
        return m_exitOnFailure;
    }

    /**
     * Adds a new ds:Object element to this Signature and appends it to the signature element.
     * @param objectId value of wanted ID, null if none desired
     * @param mimeType specifies the mime type of this object. Can be null if not desired.
     * @param encoding specifies the encoding of the object. Can be null if not desired.
     * @see com.hp.security.xml.dsig.signed.ObjectElement
     */
    public ObjectElement addObject(
        String objectId,
        String mimeType,
        String encoding
    ) {
        // The object is registered for manifest digesting and appended as the last child of the
        // signature element. If it is added before signing, the SignatureValue still goes right
        // after SignedInfo, ahead of it.
        ObjectElement result = new ObjectElement(this,objectId,mimeType,encoding);
        m_objects.addElement(result);
        // append the object element to the signature element

        Element objectElement = result.getElement();
        m_element.appendChild(objectElement);
        return result;
    }

    public Element insertAt(Element parent) {
        return DOMUtils.insertAt(parent,m_element);
    }


    private SignatureValue getBogusSignatureValue(){
       byte[] value = {0,1,2};
       return new SignatureValue(this, value);
    }

    /**
     * verify using either public key or the one from KeyInfo element
     * @return Status containing boolean flag and what signature elements were bad
     */
    public Status verify() throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        // With no key, an RSA or DSA signature takes its public key from KeyInfo and an HMAC
        // signature uses the key from setSecretKey; a missing key ends in a RuntimeException.
        return performVerification(null, null);
    }

    /**
     * verify using supplied public key. public key param cannot be null
     * @return Status
     */
    public Status verify(PublicKey pubKey) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException {
        // Null is rejected up front because performVerification treats a null key as a request to
        // look the key up elsewhere.
        if (pubKey == null) throw new NullPointerException("Expected publicKey in this constructor");
        return performVerification(pubKey, null);
    }

    /**
     * verify using supplied secret key. secret key  cannot be null
     * @return Status
     */
    public Status verify(SecretKey signingKey) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException {
        // Same rule for the secret key: null would otherwise fall back to the key stored by
        // setSecretKey.
        if (signingKey == null) throw new NullPointerException("Expected secret key in this constructor");
        return performVerification(null, signingKey);
    }


    private Status performVerification(
        PublicKey pubKeyParam, 
        SecretKey signingKeyParam
    ) throws 
        InvalidKeyException, 
        SignatureException, 
        NoSuchAlgorithmException, 
        NoSuchProviderException 
    {
        // Checks run in order: the references first, then the signature value. Check failures are
        // recorded in the returned Status; a missing key, a wrong state or a JCE error is thrown
        // instead.
        Status status = new Status();
        if (m_state == SIGN_OBJECT_READY_FOR_VERIFY || m_state == SIGN_AFTER_SIGNED ) {
            C14nAlgorithm c14nMethod =
                getSignedInfo().getCanonicalizationMethod().getAlgorithm();



            // With exit on failure set, a reference failure returns before the signature value is
            // checked.
            if (!verifyReferences(status)) {
                status.setError(Status.INVALID_REFERENCE);
                if (m_exitOnFailure){
                    return status;
                }
            }

            // Unlike signing, this canonicalizes m_signedInfo's own element directly.
            Element signedInfoElt = m_signedInfo.getElement();

            byte[] signedBytes = (new Canonicalizer(
                signedInfoElt,
                c14nMethod
            )).getValue();

            SignatureMethod signatureMethod =
                m_signedInfo.getSignatureMethod();
            String signatureMethodString = signatureMethod.getSignatureMethod();

            // A public-key algorithm is tried first. A null result means the URI is neither
            // rsa-sha1 nor dsa-sha1, and the HMAC table is consulted next.
            String signatureAlgo = findJCEVerAlg(signatureMethodString);
            if (signatureAlgo != null) {

                PublicKey pubKey = pubKeyParam;

                if (pubKey == null) {
                    KeyInfo ki = getKeyInfo();

                    if (ki == null) {
                        throw new RuntimeException("Can't find KeyInfo");
                    } else {
                        pubKey = ki.getPublicKey();
                    }
                }
                // Records the key actually used, for example one taken from KeyInfo, so callers
                // can read it back through getPublicKey.
                m_pubKey = pubKey;


                // For DSA the value from the document is converted back to the JCE encoding before
                // the check; RSA values are used as they are.
                byte[] sigBytes =
                   convertFromXMLSigEncoding(
                      signatureAlgo,
                      m_signatureValue.getValue().getBytes()
                   );

                boolean sigVerify = false;
                try {
                    // Passes the canonical SignedInfo bytes as the data and the converted value as
                    // the signature to check.
                    sigVerify = verifySignature(signatureAlgo,signedBytes,sigBytes, pubKey);
                } catch (RuntimeException ex) {
                    throw ex;
                }

                if (!sigVerify) {
                    status.setSignatureStatus(Status.INVALID_SIGNATURE);
                    status.setError(Status.INVALID_SIGNATURE);
                }
            // end verification using signature method
            } else {

                String[] jceAlgDelim = findJCEMacAlg(signatureMethodString);

                if (jceAlgDelim != null){

                    // A key argument takes precedence over the one stored by setSecretKey.
                    SecretKey hmacKey = signingKeyParam;
                    if (hmacKey == null){
                        hmacKey = getSecretKey();
                        if (hmacKey == null) {
                            throw new RuntimeException("Can't find secret key");
                        }
                    }

                    Integer hmacOutputLength = signatureMethod.getHmacOutputLength();
                    // The HMAC value is compared as stored, with no encoding conversion.
                    byte[] sigBytes = m_signatureValue.getValue().getBytes();

                    boolean macVerify = false;
                    try {
                        macVerify = verifyMac(
                            jceAlgDelim,signedBytes,sigBytes,
                            hmacKey, hmacOutputLength
                        );
                    } catch (RuntimeException ex) {
                        throw ex;
                    }

                    if (!macVerify) {
                        status.setSignatureStatus(Status.INVALID_SIGNATURE);
                        status.setError(Status.INVALID_SIGNATURE);
                    }
                }
                else{
                    // Error: Signature algorithm not supported
                    status.setSignatureStatus(Status.INVALID_ALGORITHM);
                    // An unknown SignatureMethod URI is reported on the status rather than thrown.
                    status.setError(Status.INVALID_ALGORITHM);
                }
            }

        } else {
            // A signing instance must have been signed before it can be verified.
            throw new IllegalStateException("cannot verify before object is constructed for verification");
        }

        return status;
    }

    /**
     * signatureBytes holds the data that is fed to update, and expectedBytes is the signature
     * value checked by verify; the algorithm and provider come from JceUtils, as in signing.
     */
    private static boolean verifySignature(
        String jceAlgoName,
        byte[] signatureBytes,
        byte[] expectedBytes,
        PublicKey publicKey
        ) 
        throws
        SignatureException,
        NoSuchAlgorithmException,
        InvalidKeyException,
        NoSuchProviderException
    {

        boolean result = false;
        String[] jceAlgHelp = JceUtils.getSignatureAlgorithm(jceAlgoName);
        java.security.Signature sig =
            java.security.Signature.
            getInstance(jceAlgHelp[0],jceAlgHelp[1]);

        sig.initVerify(publicKey);
        sig.update(signatureBytes,0,signatureBytes.length);

        result = sig.verify(expectedBytes);
        return result;

    }

    /**
     * Recomputes the MAC over the canonical bytes in signatureBytes, truncates it with the same
     * HMACOutputLength used at signing, and compares the result with expectedBytes. A length
     * difference gives false, while an invalid output length throws from truncateHmac.
     */
    private static boolean verifyMac(
        String[] jceAlgHelp,
        byte[] signatureBytes,
        byte[] expectedBytes,
        SecretKey secretKey,
        Integer hmacOutputLength
    )
        throws
        SignatureException,
        NoSuchAlgorithmException,
        InvalidKeyException,
        NoSuchProviderException
    {
        Mac mac = Mac.getInstance(jceAlgHelp[0],jceAlgHelp[1]);
        mac.init(secretKey);
        mac.update(signatureBytes,0, signatureBytes.length);
        byte[] truncatedDigestValue = truncateHmac (mac.doFinal(), hmacOutputLength);
        return Arrays.equals(expectedBytes,truncatedDigestValue);
    }

    public boolean isSoapSignature(){
       return m_isSoapMode;
    }

    /**
     * Only instances built for signing may set the mode, and only until sign completes.
     */
    public void setSoapMode(boolean mode){
       if (!m_allowSettingSoapMode) throw new IllegalStateException(
           "can only set soap mode for signing"
       );
       if (m_state == SIGN_AFTER_SIGNED) throw new IllegalStateException(
           "can only set soap mode before signing"
       );
       m_isSoapMode = mode;
    }

    /**
     * The three Id getters return the SOAP Id namespace, prefix and attribute names in SOAP mode,
     * and null otherwise.
     */
    public String getIdNamespaceURI(){
        if (m_isSoapMode){
            return SoapUtils.getIdNamespaceURI();
        }
        else{
            return null;
        }

    }

    public String getIdNamespacePrefix(){
        if (m_isSoapMode){
            return SoapUtils.getIdNamespacePrefix();
        }
        else{
            return null;
        }
    }

    public String[] getIdNames(){
        if (m_isSoapMode){
            return SoapUtils.getIdNames();
        }
        else{
            return null;
        }
    }


    /**
     * Selects the context node and all its descendants whose local name equals localName in the
     * xmldsig namespace, whatever prefix they use; localName is placed unchanged inside a quoted
     * XPath string. On an XPath error the message is printed to standard error and null is
     * returned, so callers must handle null as well as an empty list.
     */
    public static final NodeList find(Node documentOrElt, String localName ){
          String xpath =
              "descendant-or-self::*[local-name()=\""
              +localName
              +"\" and namespace-uri()=\""
              +getNamespaceURI()+"\"]";

          NodeList result = null;
          try {
              result = XPathAPI.selectNodeList(documentOrElt, xpath);
          } catch (TransformerException tfe){
              System.err.println(tfe.getMessage());
              result = null;
          }
      return result;
    }

    /**
     * Recursive search for Signature element starting from documentOrElt element downwards
     * @return first elements found
    */
    public static final NodeList find(Node documentElt){
        // Finds every Signature element at or below the given node.
        return find(documentElt,getTagName());
    }

    /**
     * Recursive search for first Signature element starting from documentOrElt element downwards
     * @return first elements found
    */

    public static final Element findFirst(
        Node documentElt,
        String tagName
    ) {

        // Returns the first match in document order, or null when nothing matches or the XPath
        // evaluation failed.
        NodeList nl = find(documentElt,tagName);
        Element result = null;
        if (nl != null && nl.getLength() >= 1) {
            result = (Element)nl.item(0);
        }
        return result;

    }

    /**
     * Linear search over the parallel tables. For dsa-sha1 with a null random it throws
     * IllegalArgumentException, and an unknown URI yields null.
     */
    private static String findJCESigAlg( String xmlsigAlg, SecureRandom rand) {
        String result = null;
        for (int k=0; k<XMLDSIG_ALGS.length; ++k){
            if (XMLDSIG_ALGS[k].equals(xmlsigAlg)){
                if (DOES_SIGNALG_NEED_RAND[k] && rand == null){
                   throw new IllegalArgumentException(
                       XMLDSIG_ALGS[k]
                       +" requires a Secure Random object. No rand object was supplied"
                   );
                }
                result = JCESIGN_ALGS[k];
                break;
            }
        }
        return result;
    }

    /**
     * Same mapping without the random check, since verification needs no randomness; null means
     * the URI is not a public-key algorithm.
     */
    private static String findJCEVerAlg(String xmlsigalg) {
        String result = null;
        for (int k=0; k<XMLDSIG_ALGS.length; ++k){
            if (XMLDSIG_ALGS[k].equals(xmlsigalg)){
                result = JCESIGN_ALGS[k];
                break;
            }
        }
        return result;
    }

    /**
     * Returns the algorithm and provider pair from JceUtils for a known MAC URI, or null for any
     * other URI.
     */
    private static String[] findJCEMacAlg(String xmlmacalg) {
        for (int k=0; k<XMLMAC_ALGS.length; ++k){
            if (XMLMAC_ALGS[k].equals(xmlmacalg)){
                return JceUtils.getHMACAlgorithm(JCEMAC_ALGS[k]);
            }
        }
        return null;
    }

    public static final String getNamespaceURI(){
         return XMLNS_DSIG_2000_09;
    }

    public static final String getTagName(){
        return TAG_NAME;
    }

    /**
     * With prefix ds, SignedInfo becomes ds:SignedInfo; without a prefix the name is returned
     * unchanged.
     */
    public final String createTagWithNamespacePrefix(String tagName){
        if (m_namespacePrefix == null) {
            return tagName;
        }
        return m_namespacePrefix + ":" + tagName;
    }

    /**
     * Kept consistent with createTagWithNamespacePrefix: xmlns for the default namespace, xmlns:ds
     * for prefix ds.
     */
    public final String getNamespaceAttributeName(){
        if (m_namespacePrefix == null) {
            return XMLNS_ATTR_NAME;
        }
        return XMLNS_ATTR_NAME + ":" + m_namespacePrefix;
    }

    public String getXPointerString(Element element){
        return XPathUtil.getXPointerString(element,m_element);

    }

    public Element getTopElement(){
        return m_element;
    }

    /**
     * Creates an xmldsig-namespace element with this signature's prefix in the signature's
     * document; it is not attached anywhere.
     */
    public Element createElement(String localName){
        Document doc = m_element.getOwnerDocument();
        return doc.createElementNS(
                    getNamespaceURI(),
                    createTagWithNamespacePrefix(localName)
        );
    }

    /**
     * Deep-copies elt under adopter, rebuilding every element in the xmldsig namespace with this
     * signature's prefix, whatever its original namespace. New elements come from the signature's
     * document, while imported attributes and nodes come from adopter's document. So adopter must
     * belong to the signature's document for the appends to succeed.
     */
    public Element adoptChild(Element adopter, Element elt){
        Document doc = adopter.getOwnerDocument();
        Element statElt = createElement(elt.getLocalName());

        NamedNodeMap nnm = elt.getAttributes();
        if (nnm != null) {
            // Attribute nodes are imported rather than moved, so elt itself is left unchanged.
            for (int k = 0, size = nnm.getLength(); k < size; ++k) {
                statElt.setAttributeNodeNS(
                    (Attr)doc.importNode(nnm.item(k),true)
                 );
            } // for all attributes
        }

        NodeList children = elt.getChildNodes();
        int size = children.getLength();
        for (int k = 0; k < size; ++k) {
          Node child = children.item(k);

          // Element children recurse so nested elements are renamed the same way; text, comments
          // and other nodes are copied as they are.
          if (child.getNodeType() == Node.ELEMENT_NODE){
              adoptChild(statElt, (Element)child);
          }
          else{
              Node clonedChild =  doc.importNode(child,true);
              statElt.appendChild(clonedChild);
          }
        }
        adopter.appendChild(statElt);
        return statElt;

    }

    /**
     * Two signatures are equal when their SignedInfo and SignatureValue are equal and their
     * KeyInfo are both null or equal; the Id, objects and prefix are not compared.
     */
    public final boolean equals(Object obj){
        if ( (obj == null) || !(obj instanceof Signature) ){
            return false;
        }
        Signature asArg = (Signature)obj;
        if (!m_signedInfo.equals(asArg.m_signedInfo)){
            return false;
        }
        if (!m_signatureValue.equals(asArg.m_signatureValue)){
            return false;
        }
        if (m_keyInfo == null){
            return asArg.m_keyInfo == null;
        }
        else {
            if (!m_keyInfo.equals(asArg.m_keyInfo)){
                return false;
            }

        }
        return true;
    }


}
