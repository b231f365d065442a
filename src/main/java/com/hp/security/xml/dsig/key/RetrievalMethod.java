/*
 * Reads or builds a dsig RetrievalMethod element and resolves its URI to the node or bytes it
 * points at. A parsed or newly built element is held in m_element, and its Id, URI, Type and
 * optional Transforms are mirrored in fields; addTransform updates both together. Resolution runs
 * through transformURI, which picks a source by the shape of the URI (the whole cloned document,
 * an external URL, a bare id, or an xpointer fragment). It wraps that source as a NodeSetObject or
 * ByteArrayObject and pushes it through each Transform in order. retrieveReferencedElement then
 * unwraps a node result, while getBytes serializes any result.
 */
package com.hp.security.xml.dsig.key;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Canonicalizer;
import com.hp.security.xml.common.types.Encoding;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.StreamUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.reference.ByteArrayObject;
import com.hp.security.xml.dsig.reference.NodeSetObject;
import com.hp.security.xml.dsig.reference.Transform;
import com.hp.security.xml.dsig.reference.TransformAlgorithm;
import com.hp.security.xml.dsig.reference.TransformObject;
import com.hp.security.xml.dsig.reference.Transforms;
import com.hp.security.xml.enc.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RetrievalMethod {
    private static final String TAG_NAME = "RetrievalMethod";
    private static final String ATTR_ID_NAME = "Id";
    private static final String ATTR_URI_NAME = "URI";
    private static final String ATTR_TYPE_NAME = "Type";
    /**
     * Attribute names searched for a bare id when no Cipher is set, or when the Cipher reports no
     * id names of its own.
     */
    private static final String[] DEFAULT_ID_NAMES = { "Id", "id" };

    private Transforms m_transforms = null;
    private String m_Id = null;
    private String m_URI = null;
    private String m_Type = null;
    /**
     * findFragment falls back to DEFAULT_ID_NAMES when this is null, but addTransform and the
     * building constructor call methods on it directly.
     */
    private Cipher m_enc = null;
    private Element m_element = null;

    private static boolean DEBUG = Boolean.getBoolean("debug");

    public RetrievalMethod(Element element, Cipher enc) {
        // An element built without namespace support has a null local name, so it fails this check
        // and the namespace check below.
        if (!getTagName().equals(element.getLocalName())) {
            throw new IllegalArgumentException("element name is \"" + element.getLocalName()
                    + "\", expected \"" + getTagName() + "\"");
        }
        if (!Signature.getNamespaceURI().equals(
                element.getNamespaceURI())) {
            throw new IllegalArgumentException("element namespace is \""
                    + element.getNamespaceURI() + "\", expected \""
                    + Signature.getNamespaceURI()
                    + "\"");
        }
        m_enc = enc;
        // getAttribute returns an empty string, not null, for an absent attribute, so a parsed
        // element never leaves these fields null. An absent URI therefore resolves to the whole
        // document in transformURI.
        m_Id = element.getAttribute(ATTR_ID_NAME);
        m_URI = element.getAttribute(ATTR_URI_NAME);
        m_Type = element.getAttribute(ATTR_TYPE_NAME);
        NodeList nl = element.getChildNodes();
        int s = nl.getLength();
        // Only children in the dsig namespace named Transforms are kept; all other children are
        // skipped, and a second Transforms raises IllegalStateException.
        for (int i = 0; i < s; ++i) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                if (Signature.getNamespaceURI().equals(
                        node.getNamespaceURI())) {
                    Element child = (Element) node;
                    String localName = child.getLocalName();
                    if (Transforms.getTagName().equals(localName)) {
                        if (m_transforms != null) {
                            throw new IllegalStateException(getTagName()
                                    + " may have only one Transforms child element");
                        }
                        m_transforms = new Transforms(child);
                    } 
                }
            }
        }
        m_element = element;
    }

    public RetrievalMethod(Cipher enc, String id, String URI, String type) {
        m_enc = enc;
        m_Id = id;
        m_URI = URI;
        m_Type = type;
        // Id is written only when it is non-empty, while URI and Type are written whenever they
        // are non-null, so an empty URI still appears as URI="" and later resolves to the whole
        // document.
        m_element = enc.createElementInSig(getTagName());
        if (!DOMUtils.isEmpty(m_Id))
            m_element.setAttributeNS(null,
                                      ATTR_ID_NAME, m_Id);
        if (m_URI != null)
            m_element.setAttributeNS(null,
                    ATTR_URI_NAME, m_URI);
        if (m_Type != null)
            m_element.setAttributeNS(null,
                                     ATTR_TYPE_NAME, m_Type);
    }

    /**
     * Creates the Transforms child and appends it to m_element on the first call only, so every
     * later call adds to that same container and the element tree stays in step with m_transforms.
     */
    public Transform addTransform(TransformAlgorithm a) {
        if (m_transforms == null) {
            m_transforms = new Transforms(m_enc.getDocument(), m_enc
                    .getNamespacePrefixDsig());
            m_element.appendChild(m_transforms.getElement());
        }
        return m_transforms.addTransform(a);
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

    /**
     * Returns the element referenced by this element's URI attribute
     * 
     * @return Element
     */
    public Element retrieveReferencedElement() {
        // A byte-array result, as from a URL without a fragment, makes getDOMObjFromTransObj raise
        // Error.
        return (Element) getDOMObjFromTransObj(transformURI(m_URI));
    }

    public static final String getTagName() {
        return TAG_NAME;
    }

    /**
     * Opens the URI as a java.net.URL stream; a value DOMUtils.isEmpty rejects, a malformed URL,
     * or an I/O failure all give null instead of an exception.
     */
    public static InputStream resolveURI(String URIStr) {
        if (DOMUtils.isEmpty(URIStr))
            return null;
        try {
            return new URL(URIStr).openStream();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Strips the outer xpointer(...) wrapper and evaluates the rest as XPath, taking the first
     * match. When nothing matches and the expression is an id(...) call, it falls back to an
     * id-attribute search. For "xpointer(id('foo'))" the XPath is "id('foo')", the character after
     * "id" is '(', the text inside the parentheses is "'foo'", and findFragment looks up "foo".
     */
    public Node findXPointer(Document doc, String XPtr) {
        String xPath = XPtr.substring(XPtr.indexOf("(") + 1, XPtr.lastIndexOf(")"));
        try {
            Node node = XPathAPI.selectSingleNode(doc, xPath);
            if (node != null) {
                return node;
            } else {
                if (xPath.startsWith("id") && xPath.length() > 3) {
                    char dlmtr = xPath.charAt(2);
                    switch (dlmtr) {
                    case '(':
                    case '\t':
                    case ' ':
                        String frag = xPath.substring(xPath.indexOf("(") + 1, xPath.lastIndexOf(")"));
                        String id = frag.substring(frag.indexOf("'") + 1, frag.lastIndexOf("'"));
                        return findFragment(doc, id);
                    }
                }
            }
            // Reached when the XPath matches nothing and the id fallback does not apply; XPath
            // errors are likewise turned into java.lang.Error.
            throw new Error("Xpointer expression " + xPath + " does not selects a node-set");
        } catch (TransformerException e) {
            throw new Error(e.getMessage());
        }

    }

    private Node findFragment(Document doc, String id) {
        try {
            if (m_enc == null) {
                return DOMUtils.findNodeById(doc, DEFAULT_ID_NAMES, id);
            } else {
                String[] saIdAttr = m_enc.getIdNames();
                // When the Cipher gives no id names, the final search uses DEFAULT_ID_NAMES
                // together with the Cipher's id namespace.
                if (saIdAttr == null) {
                    Node node = DOMUtils.findNodeByIdNS(doc, m_enc
                            .getIdNamespacePrefix(), m_enc.getIdNamespaceURI(),
                                                        saIdAttr, id);
                    if (node != null) {
                        return node;
                    }
                    saIdAttr = DEFAULT_ID_NAMES;
                }
                return DOMUtils.findNodeByIdNS(doc, m_enc
                        .getIdNamespacePrefix(), m_enc.getIdNamespaceURI(),
                                               saIdAttr, id);
            }
        } catch (TransformerException exc) {
            throw new Error(exc.getMessage());
        }
    }

    /**
     * Walks the subtree depth first and deletes every comment node. The next sibling is read
     * before removal, because removeChild detaches child and its getNextSibling would then return
     * null.
     */
    private static void removeComments(Node node) throws DOMException {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(child);
            } else {
                removeComments(child);
            }
            child = next;
        }
    }

    /**
     * Call for transform with a DOM <code>Node</code> as input. Comment nodes
     * are removed from the node first unless preserveComments is true.
     * 
     * @param node
     *                Node to transform
     * @param preserveComments
     *                whether comment nodes are kept
     * @return Transform object
     */
    private TransformObject transform(Node node, boolean preserveComments) {
        // Comments are removed in place, which is why transformURI passes a cloned document and
        // not the live one.
        if (!preserveComments) {
            try {
                removeComments(node);
            } catch (DOMException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        return performTransformationCascade(new NodeSetObject(node));
    }

    /**
     * Call for transform with a bytes array as input
     * 
     * @param bytes
     *                byte array from which the transform will be made
     * @return Transform object
     */
    private TransformObject transform(byte[] bytes) {
        return performTransformationCascade(new ByteArrayObject(bytes));
    }

    /**
     * Feeds the object through each Transform in enumeration order, and each output becomes the
     * next input; with no Transforms child the input is returned unchanged.
     */
    private TransformObject performTransformationCascade(
						 TransformObject to) {
        if (m_transforms == null)
            return to;
        Enumeration e = m_transforms.getTransforms();
        while (e.hasMoreElements()) {
            Transform nextTransform = (Transform) e.nextElement();
            to = nextTransform.getTransformer().transform(to, true);
        }
        return to;
    }

    /**
     * Only a node-set result yields a node; a byte-array result or any other type raises Error.
     */
    private Node getDOMObjFromTransObj(TransformObject to) {
        switch (to.getType()) {
        case TransformObject.CLASS_NODESET:
            return ((NodeSetObject) to).getNode();
        case TransformObject.CLASS_BYTEARRAY:
            throw new Error("CLASS BytesArray not yet supported ");
        }
        throw new Error("Unsupported source, TransformObject type = " +
                            to.getType());
    }

    /**
     * Node-set results are canonicalized with comments (see finalCanonAlgo), while byte-array
     * results are returned as they are.
     */
    private byte[] serializeTransformObject(TransformObject to) {
        switch (to.getType()) {
        case TransformObject.CLASS_NODESET:
            Node nodeObj = ((NodeSetObject) to).getNode();
            if (nodeObj.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                // a fragment is canonicalized through its first child; text-like
                // first children make the whole fragment be written out instead
                Node firstChild = nodeObj.getFirstChild();
                switch (firstChild.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                case Node.ENTITY_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:
                case Node.DOCUMENT_NODE:
                case Node.DOCUMENT_TYPE_NODE:
                case Node.NOTATION_NODE:
                    nodeObj = firstChild;
                    break;
                default:
                    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                    DOMUtils.write((DocumentFragment) nodeObj, bstream,
                                    Encoding.UTF_8);
                    return bstream.toByteArray();
                }
            }
            return new Canonicalizer(nodeObj, finalCanonAlgo()).getValue();
        case TransformObject.CLASS_BYTEARRAY:
            return ((ByteArrayObject) to).getBytes();
        }
        throw new Error("Unsupported source, TransformObject type = " +
                        to.getType());
    }

    /**
     * Returns a deep copy, so comment removal and transforms leave the document that m_element
     * belongs to untouched.
     */
    private Document getClonedDocument() {
        return (Document) m_element.getOwnerDocument().cloneNode(true);
    }

    /**
     * @return bytes (from transformation of referenced node or file).
     */
    private byte[] getBytes() {
        // Uses the same resolution as retrieveReferencedElement, but turns any result type into
        // bytes.
        return serializeTransformObject(transformURI(m_URI));
    }

    /**
     * Chooses the source by the shape of the URI. "" gives the whole cloned document with comments
     * removed. A URI with no '#' reads bytes from that URL. A leading '#' marks a fragment of the
     * cloned document: it keeps comments when it starts with "xpointer" and loses them otherwise,
     * so "#foo" looks up id foo. A '#' elsewhere, as in "doc.xml#foo", and a null URI both raise
     * Error.
     */
    private TransformObject transformURI(String URIStr) {
        if (URIStr == null) {
            throw new Error("For the time being, anonymous reference is not supported, URI is null");
        } else if (URIStr.length() == 0) {
            return transform(getClonedDocument(), false);
        } else if (URIStr.indexOf("#") == -1) {
            try {
                // A read failure from the stream is rethrown as an unchecked RuntimeException.
                return transform(StreamUtils.getBytes(resolveURI(URIStr)));
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else if (URIStr.indexOf("#") == 0) {
            String id = URIStr.substring(1);

            if (id.startsWith("xpointer")) {
                return transform(findXPointer(getClonedDocument(), id), true);
            }
            return transform(findFragment(getClonedDocument(), id), false);
        } else {
            // this occurs when URI = ???#id
            throw new Error("URI with a fragment is not supported");
        }

    }

    private C14nAlgorithm finalCanonAlgo() {
        return C14nAlgorithm.WITH_COMMENTS;
    }

    /**
     * Imports a deep copy into the parent's document and appends it; m_element itself is not
     * moved, and later changes to the returned copy do not reach this object.
     */
    Element appendTo(Element parentElement) {
        Element element = (Element) parentElement.getOwnerDocument().importNode(m_element, true);
        parentElement.appendChild(element);
        return element;
    }


    public Element getTopElement() {
        return m_element;
    }

    /**
     * Compares only URI and Type, treating values that DOMUtils.isEmpty reports as empty as equal
     * to each other. Id and Transforms are ignored, so two objects that differ only in their
     * transforms compare equal.
     */
    public final boolean equals(Object thatObj) {
        if (thatObj == null)
            return false;
        if (!(thatObj instanceof RetrievalMethod))
            return false;
        RetrievalMethod that = (RetrievalMethod) thatObj;
        if (this == thatObj)
            return true;
        if (DOMUtils.isEmpty(this.m_URI)) {
            if (!DOMUtils.isEmpty(that.m_URI)) {
                return false;
            }
        } else if (!this.m_URI.equals(that.m_URI)) {
            return false;
        }
        if (DOMUtils.isEmpty(this.m_Type)) {
            return DOMUtils.isEmpty(that.m_Type);
        } else {
            return this.m_Type.equals(that.m_Type);
        }
    }
}
