/*
 * Models one Reference of an XML signature, either parsed from an existing element or built fresh
 * under a Signature, and turns the data it points at into a digest. The URI selects the input: the
 * whole owner document, a local fragment by id or XPointer, or an external URL. That input runs
 * through the Transforms chain in order, is serialized to bytes with node results canonicalized by
 * the SignedInfo algorithm, and is hashed with the DigestMethod. digest() stores the hash as a new
 * DigestValue child, while verify() compares a fresh hash with the stored one and records the
 * outcome in a Status.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.c14n.Canonicalizer;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.StreamUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;
import com.hp.security.xml.dsig.signed.Digest;
import com.hp.security.xml.dsig.signed.DigestMethod;
import com.hp.security.xml.dsig.signed.DigestValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Enumeration;

import javax.xml.transform.TransformerException;

import org.apache.xpath.NodeSet;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Reference {
    private static final String TAG_NAME = "Reference";
    private static final String ATTR_ID_NAME = "Id";
    private static final String ATTR_URI_NAME = "URI";
    private static final String ATTR_TYPE_NAME = "Type";
    /**
     * Attribute names tried when looking up a fragment id if the Signature has no id names
     * configured.
     */
    private static final String[] DEFAULT_ID_NAMES = new String[]{"Id", "id"};

    private Transforms m_transforms = null;
    private DigestMethod m_digestMethod = null;
    private DigestValue m_digestValue = null;
    private String m_Id = null;
    private String m_URI = null;
    private String m_Type = null;

    private Signature m_signature = null;
    /**
     * DOM element behind this object; Transforms and DigestValue children created later are
     * inserted into it, so the object and the tree stay in step.
     */
    private Element m_element = null;

    /**
     * True only when the JVM runs with the system property debug set to true; digest and verify
     * then print the bytes they hash to standard output.
     */
    private static boolean DEBUG = Boolean.getBoolean("debug");

    /**
     * Creates a Reference object by parsing an element
     *
     * <pre>
     *   <element name="Reference" type="ds:ReferenceType"/>
     *   <complexType name="ReferenceType">
     *     <sequence>
     *       <element ref="ds:Transforms" minOccurs="0"/>
     *       <element ref="ds:DigestMethod"/>
     *       <element ref="ds:DigestValue"/>
     *     </sequence>
     *     <attribute name="Id" type="ID" use="optional"/>
     *     <attribute name="URI" type="anyURI" use="optional"/>
     *     <attribute name="Type" type="anyURI" use="optional"/>
     *   </complexType>
     * </pre>
     *
     * @param parent    The Reference element
     * @param signature The enclosing signature
     */
    public Reference(Element parent, Signature signature) {
        // Only a Reference element in the signature namespace is accepted; anything else fails
        // with IllegalArgumentException before any field is set.
        if (!Reference.getTagName().equals(parent.getLocalName())) {
            throw new IllegalArgumentException(
                "element name is \"" + parent.getLocalName() +
                "\", expected \"" + Reference.getTagName() + "\"");
        }
        if (!Signature.getNamespaceURI().equals(parent.getNamespaceURI())) {
            throw new IllegalArgumentException(
                "element namespace is \"" + parent.getNamespaceURI() +
                "\", expected \"" + Signature.getNamespaceURI() + "\"");
        }
        m_signature = signature;

        // DOM getAttribute returns an empty string, not null, for an absent attribute, so a parsed
        // Reference with no URI attribute has m_URI equal to "" and later digests the whole owner
        // document.
        m_Id = parent.getAttribute(ATTR_ID_NAME);
        m_URI = parent.getAttribute(ATTR_URI_NAME);
        m_Type = parent.getAttribute(ATTR_TYPE_NAME);

        // Text, comments and elements in other namespaces are skipped; a second Transforms,
        // DigestMethod or DigestValue throws IllegalStateException, so each is held at most once.
        NodeList childNodes = parent.getChildNodes();
        for (int i = 0, len = childNodes.getLength(); i < len; i++) {
            Node child = childNodes.item(i);
            if (! (child instanceof Element)) {
                continue;
            }
            Element element = (Element) child;
            if (!Signature.getNamespaceURI().equals(
                element.getNamespaceURI())) {
                continue;
            }
            String localName = element.getLocalName();
            if (Transforms.getTagName().equals(localName)) {
                if (m_transforms != null) {
                    throw new IllegalStateException(
                        "Reference may have only one " +
                        "Transforms child element");
                }
                m_transforms = new Transforms(element);
            }
            else
            if (DigestMethod.getTagName().equals(localName)) {
                if (m_digestMethod != null) {
                    throw new IllegalStateException(
                        "Reference may have only one " +
                        "DigestMethod child element");
                }
                m_digestMethod = new DigestMethod(element);
            }
            else
            if (DigestValue.getTagName().equals(localName)) {
                if (m_digestValue != null) {
                    throw new IllegalStateException(
                        "Reference may have only one " +
                        "DigestValue child element");
                }
                m_digestValue = new DigestValue(element);
            }
        }
        // DigestMethod is the only required child; DigestValue may be absent, and getDigestValue
        // then computes it on demand.
        if (m_digestMethod == null) {
            throw new IllegalStateException("DigestMethod is null");
        }
        m_element = parent;
    }

    /**
     * Creates a Reference object
     *
     * <pre>
     *   <element name="Reference" type="ds:ReferenceType"/>
     *   <complexType name="ReferenceType">
     *     <sequence>
     *       <element ref="ds:Transforms" minOccurs="0"/>
     *       <element ref="ds:DigestMethod"/>
     *       <element ref="ds:DigestValue"/>
     *     </sequence>
     *     <attribute name="Id" type="ID" use="optional"/>
     *     <attribute name="URI" type="anyURI" use="optional"/>
     *     <attribute name="Type" type="anyURI" use="optional"/>
     *   </complexType>
     * </pre>
     *
     * @param signature       The enclosing signature
     * @param digestMethodURI The digest method algorithm (must not be null)
     * @param id     An identifier for the Reference (may be null)
     * @param uri    A URI for the Reference (may be null)
     * @param type   An optional Type for the Reference (may be null)
     */
    public Reference(Signature signature, String digestMethodURI,
            String id, String uri, String type) {
        if (digestMethodURI == null) {
            throw new IllegalArgumentException("DigestMethod is null");
        }
        m_signature = signature;
        m_Id = id;
        m_URI = uri;
        m_Type = type;
        // Only DigestMethod is added here; Transforms and DigestValue come later through
        // addTransform, addDigestValue or digest.
        m_element = m_signature.createElement(getTagName());
        // An empty Id is left out, but URI and Type are written whenever non-null, so uri ""
        // produces URI="", which selects the whole document.
        if (!DOMUtils.isEmpty(m_Id)) {
            m_element.setAttributeNS(
                null, ATTR_ID_NAME, m_Id);
        }
        if (m_URI != null) {
            m_element.setAttributeNS(
                null, ATTR_URI_NAME, m_URI);
        }
        if (m_Type != null) {
            m_element.setAttributeNS(
                null, ATTR_TYPE_NAME, m_Type);
        }
        m_digestMethod = new DigestMethod(
            m_element.getOwnerDocument(), signature, digestMethodURI);
        m_element.appendChild(m_digestMethod.getElement());
    }

    /**
     * Throws if a DigestValue already exists, whether parsed, added or computed;
     * replaceDigestValue is the way to overwrite. The new element is appended as the last child.
     */
    public DigestValue addDigestValue(byte[] digestValue) {
        if (m_digestValue != null) {
            throw new IllegalStateException(
                "Reference may have only one " +
                "DigestValue child element");
        }
        m_digestValue = new DigestValue(m_signature, digestValue);
        m_element.appendChild(m_digestValue.getElement());
        return m_digestValue;
    }

    /**
     * Swaps the old DigestValue element for the new one at the same position in the tree; with no
     * existing value it falls back to addDigestValue.
     */
    public DigestValue replaceDigestValue(byte[] digestValue) {
        if (m_digestValue == null) {
            return addDigestValue(digestValue);
        }
        Element oldDigestValueElement = m_digestValue.getElement();
        m_digestValue = new DigestValue(m_signature, digestValue);
        m_element.replaceChild(
            m_digestValue.getElement(), oldDigestValueElement);
        return m_digestValue;
    }

    /**
     * Creates the Transforms container on first use and inserts it before DigestMethod, keeping
     * the order Transforms, DigestMethod, DigestValue; later calls append to the same container,
     * so the transforms run in call order.
     */
    public Transform addTransform(TransformAlgorithm algorithm) {
        if (m_transforms == null) {
            m_transforms = new Transforms(
                m_signature.getTopElement().getOwnerDocument(),
                    m_signature.getNamespacePrefix());
            m_element.insertBefore(m_transforms.getElement(), m_digestMethod.getElement());

        }
        return m_transforms.addTransform(algorithm);
    }

    public final String getId() {
        return m_Id;
    }

    public final String getURI() {
        return m_URI;
    }

    public final String getType() {
        return m_Type;
    }

    public final Transforms getTransforms() {
        return m_transforms;
    }

    public final DigestMethod getDigestMethod() {
        return m_digestMethod;
    }

    /**
     * Computes the digest on first access; the result stays null if the referenced data yields
     * null bytes.
     */
    public final DigestValue getDigestValue() {
        if (m_digestValue == null) {
            digest();
        }
        return m_digestValue;
    }

    public static final String getTagName() {
        return TAG_NAME;
    }

    /*
     * Resolve a reference
     *
     * @param uri The URI of the reference
     * @return An InputStream or null if the URI is not supported
     */
    public static InputStream resolveURI(String uri) {
        // Malformed URLs and I/O errors both yield null, which the caller passes on as an
        // unresolved input.
        if (DOMUtils.isEmpty(uri)) {
            return null;
        }
        InputStream is = null;
        try {
            is = (new URL(uri)).openStream();
        }
        catch (MalformedURLException ex) {
            is = null;
        }
        catch (IOException ex2) {
            is = null;
        }
        return is;
    }

    /*
     * Resolve a reference with an XPointer URI
     */
    public Node findXPointer(Document d, String pointer) {
        // Takes the text between the first '(' and the last ')', e.g. "xpointer(id('a1'))" gives
        // the XPath "id('a1')".
        String xpath = pointer.substring(
            pointer.indexOf("(")+1, pointer.lastIndexOf(")"));
        try {
            Node n = XPathAPI.selectSingleNode(d, xpath);
            if (n != null) {
                return n;
            }
            // When XPath selects nothing, only an id(...) call is retried by direct id lookup; the
            // check on the third character keeps a name such as "idx(...)" from matching.
            if (!xpath.startsWith("id") || xpath.length() <= 3) {
                throw new Error("Xpointer expression " + xpath +
                    " does not selects a node-set");
            }
            switch (xpath.charAt(2)) {
                case '(':
                case ' ':
                case '\t': {
                    break;
                }
                default: {
                    throw new Error("Xpointer expression " + xpath +
                        " does not selects a node-set");
                }
            }
            // Strips the call and the quotes: "id('a1')" gives idExp "'a1'" and then id "a1".
            String idExp = xpath.substring(
                xpath.indexOf("(") + 1, xpath.lastIndexOf(")"));
            String id = idExp.substring(
                idExp.indexOf("'") + 1, idExp.lastIndexOf("'"));
            return findFragment(d, id);
        }
        catch (TransformerException e) {
            throw new Error(e.getMessage());
        }
    }

    private Node findFragment(Document d, String id) {
        try {
            // With no id names configured, a first lookup is made with those null names, and only
            // if it finds nothing are the default names Id and id tried; configured names get a
            // single lookup.
            String[] idNames = m_signature.getIdNames();
            Node n;
            if (idNames == null) {
                n = DOMUtils.findNodeByIdNS(
                    d, m_signature.getIdNamespacePrefix(),
                    m_signature.getIdNamespaceURI(), idNames, id);
                if (n != null) {
                    return n;
                }
                idNames = DEFAULT_ID_NAMES;
            }
            n = DOMUtils.findNodeByIdNS(
                d, m_signature.getIdNamespacePrefix(),
                m_signature.getIdNamespaceURI(), idNames, id);
            return n;
        }
        catch (TransformerException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * Walks the subtree depth first and collects every node that is not a comment into ns, giving
     * the comment-free input for the empty-URI and plain #id cases.
     */
    private static void removeComments(Node root, NodeSet ns) {
        if (root.getNodeType() != Node.COMMENT_NODE) {
            ns.addNode(root);
        }
        Node n = root.getFirstChild();
        while (n != null) {
            removeComments(n, ns);
            n = n.getNextSibling();
        }
    }

    private TransformObject transform(Node n, boolean includeComments) {
        if (n == null) {
            /* fragment not found: left for verify to report */
            return new ByteArrayObject(null);
        }
        // The XPointer path keeps comments by passing the subtree root as a node set; the other
        // paths strip them into a NodeList first.
        if (includeComments) {
            return performTransformationCascade(new NodeSetObject(n));
        }
        else {
            NodeSet ns = new NodeSet();
            removeComments(n, ns);
            return performTransformationCascade(new NodeListObject(ns));
        }
    }

    private TransformObject transform(byte[] ba) {
        if (ba == null) {
            /* unresolved external reference: left for verify to report */
            return new ByteArrayObject(ba);
        }
        return performTransformationCascade(new ByteArrayObject(ba));
    }

    /**
     * Feeds each transform's output into the next, in the order of the Transforms element, always
     * with stayWithinDocument true; with no Transforms the input is returned unchanged.
     */
    private TransformObject performTransformationCascade(TransformObject to) {
        if (m_transforms != null) {
            for (Enumeration en = m_transforms.getTransforms();
                    en.hasMoreElements(); ) {
                Transform t = (Transform) en.nextElement();
                TransformInterface ti = t.getTransformer();
                to = ti.transform(to, true);
            }
            return to;
        }
        return to;
    }

    /*
     * Serializes a TransformObject into a byte array.
     * Node sets and node lists are canonicalized with the
     * canonicalization algorithm of the SignedInfo
     */
    private byte[] serializeTransformObject(TransformObject to) {
        // Node sets and node lists are canonicalized with the SignedInfo algorithm, not the
        // algorithm stored on the TransformObject; byte arrays pass through as they are, and any
        // other type raises Error.
        switch (to.getType()) {
            case TransformObject.CLASS_NODESET: {
                Node n = ((NodeSetObject) to).getNode();
                Canonicalizer c = new Canonicalizer(n,
                    m_signature.getSignedInfo()
                    .getCanonicalizationAlgorithm());
                return c.getValue();
            }
            case TransformObject.CLASS_BYTEARRAY: {
                return ((ByteArrayObject) to).getBytes();
            }
            case TransformObject.CLASS_NODELIST: {
                NodeList nl = ((NodeListObject) to).getNodeList();
                Canonicalizer c = new Canonicalizer(nl,
                    m_signature.getSignedInfo()
                    .getCanonicalizationAlgorithm());
                return c.getValue();
            }
        }
        throw new Error("Unsupported source, TransformObject type = " +
            to.getType());
    }

    private Document getOwnerDocument() {
        return m_element.getOwnerDocument();
    }

    /**
     * Whole input pipeline of this Reference: resolve m_URI, run the transforms, and serialize to
     * the bytes that get hashed.
     */
    private byte[] getBytes() {
        return serializeTransformObject(transformURI(m_URI));
    }

    private TransformObject transformURI(String uri) {
        // A null URI can only come from the building constructor with uri null, since parsed
        // References carry "" instead.
        if (uri == null) {
            throw new Error("For the time being, anonymous reference " +
                "is not supported, URI is null");
        }
        if (uri.length() == 0) {
            return transform(getOwnerDocument(), false);
        }
        // Dispatches on the position of '#': -1 is an external resource read in full, 0 is a
        // same-document fragment, and a '#' further in, e.g. "doc.xml#a1", is rejected.
        switch (uri.indexOf("#")) {
            /* external reference */
            case -1: {
                try {
                    return transform(
                        StreamUtils.getBytes(resolveURI(uri)));
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage() +
                        " URI:" + uri);
                }
            }

            case 0: { // Local fragment
                String fragment = uri.substring(1);
                // "#xpointer(...)" goes through XPath and keeps comments; any other fragment, e.g.
                // "#a1", is an id lookup without comments.
                if (fragment.startsWith("xpointer")) {
                    return transform(
                        findXPointer(
                            getOwnerDocument(), fragment), true);
                }
                return transform(
                    findFragment(
                        getOwnerDocument(), fragment), false);
            }
            default: {
                // External fragment
                throw new Error("URI with a fragment is not supported");
            }
        }
    }

    /**
     * Does nothing if a DigestValue already exists or the data yields null bytes; otherwise it
     * hashes the bytes with the DigestMethod and appends a new DigestValue child. A missing
     * algorithm or provider becomes an Error.
     */
    public void digest() {
        if (m_digestValue != null) {
            return;
        }
        byte[] b = getBytes();
        if (b == null) {
            return;
        }
        if (DEBUG) {
            System.out.println(new String(b));
        }
        try {
            Digest d = new Digest(m_digestMethod);
            d.update(b);
            d.digest();
            DigestValue dv = d.getDigestValue();
            m_digestValue = new DigestValue(m_signature, dv);
            m_element.appendChild(m_digestValue.getElement());
        }
        catch (NoSuchAlgorithmException e) {
            throw new Error(e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * Uses a throwaway Status, so only the boolean result is kept.
     */
    public boolean verify() {
        return verify(new Status());
    }

    /**
     * Adds one ReferenceStatus entry per call, then checks in order that a stored DigestValue
     * exists, that the input resolves to bytes, and that the recomputed digest matches. Each
     * failure sets its own reference status plus INVALID_REFERENCE on the overall Status and
     * returns false.
     */
    public boolean verify(Status status) {
        Status.ReferenceStatus rs = status.addReferenceStatus(
                                        m_Id, m_URI, m_Type,
                                        m_signature.getXPointerString(m_element));
        if (m_digestValue == null) {
            rs.setStatus(Status.ReferenceStatus.MISSING_DIGEST);
            status.setError(Status.INVALID_REFERENCE);
            return false;
        }
        byte[] b = getBytes();
        if (b == null) {
            rs.setStatus(Status.ReferenceStatus.CANNOT_RESOLVE);
            status.setError(Status.INVALID_REFERENCE);
            return false;
        }
        if (DEBUG) {
            System.out.println(new String(b));
        }
        try {
            Digest d = new Digest(m_digestMethod);
            d.update(b);
            d.digest();
            boolean verified = d.verify(m_digestValue);
            if (!verified) {
                rs.setStatus(Status.ReferenceStatus.INVALID_DIGEST);
                status.setError(Status.INVALID_REFERENCE);
            }
            return verified;
        }
        catch (NoSuchAlgorithmException e) {
            throw new Error(e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new Error(e.getMessage());
        }
    }

    public Element getElement() {
        return m_element;
    }

    /**
     * DigestMethod is tested for equality.
     * DigestValue is tested only if available for both
     * Id attribute is not tested
     */
    public final boolean equals(Object value) {
        if (value == null || !(value instanceof Reference)) {
            return false;
        }
        Reference r = (Reference) value;
        if (r == this) {
            return true;
        }
        // DigestMethod must match; DigestValue is compared only when both sides have one, so a
        // Reference not yet digested can equal a digested one. Type is not compared either, and an
        // empty URI is matched only against another empty one.
        if (!m_digestMethod.equals(r.m_digestMethod)) return false;
        if (m_digestValue != null && r.m_digestValue != null) {
            if (!m_digestValue.equals(r.m_digestValue)) {
                return false;
            }
        }
        if (DOMUtils.isEmpty(m_URI)) {
            return DOMUtils.isEmpty(r.m_URI);
        }
        else {
            if (!m_URI.equals(r.m_URI)) {
                return false;
            }
        }
        return true;
    }
}
