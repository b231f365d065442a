package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.enc.Cipher;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Representation of <tt>KeyInfo</tt> Note: This has not been implemented for
 * all possible content.  In general if it fails, it will report the failure,
 * but may misreport success, since the various pieces of the content may be
 * contradictory.
 * TODO: Add retrieval failure if one of these are present and other elements
 * are in fact different.
 */
public class KeyInfo {
	// the element associated with this object
	private Element m_node;

	private static final String TAG_NAME = "KeyInfo";


	/**
	 * Each call builds a new empty, namespace-aware document. Parser configuration failure is
	 * raised as an Error rather than a checked exception, so callers cannot catch it as a
	 * ParserConfigurationException.
	 */
	private static synchronized Document newDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		DocumentBuilder builder = null;

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new Error("Failure in initializer\n " + e.getMessage());
		}

		return builder.newDocument();
	}


	/**
	 * The order here must match the _IDX constants below. Reordering one without the other makes
	 * the constructor look up the wrong child element.
	 */
	private static final String[] KEYINFO_TAGS = new String[] {
		"KeyValue", "X509Data", "RetrievalMethod", "KeyName", };


	private static final int KeyValue_IDX = 0;

	private static final int X509Data_IDX = 1;

	private static final int RetrievalMethod_IDX = 2;

	private static final int KeyName_IDX = 3;

	// KeyValue element of key if given
	private KeyValue m_keyValue = null;

	// X509Data associated with this key
	private X509Data m_x509Data = null;

	// RetrievalMethod as defined in XML Encryption
	private RetrievalMethod m_retrievalMethod = null;

	// name of the key
	private String m_keyName = null;

	// if this is an Encrypted Key, this is the encryption object
	private Cipher m_enc = null;


	/**
	 * Create <code>KeyInfo</code> from an XML a <code>node</code>; read in the
	 * relevant fields.
	 * <p>
	 *
	 * @param node
	 *            an XML representation of  a <code>KeyInfo</code>.
	 * @exception CertificateException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchProviderException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchAlgorithmException
	 *                if unable to create certificate factory type.
	 * <p>
	 */
	public KeyInfo(Element node) throws CertificateException,
	    NoSuchProviderException, NoSuchAlgorithmException {
		this(node, null);
	}


	/**
	 * Create <code>KeyInfo</code> from an XML a <code>node</code>; read in the
	 * relevant fields.
	 * <p>
	 *
	 * @param node
	 *            an XML representation of  a <code>KeyInfo</code>.
	 * @param enc
	 *            If this is an Encrypted version, the encryption object. Null
	 *            if this is a cleartext key.
	 * @exception CertificateException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchProviderException
	 *                if unable to create certificate factory type.
	 * @exception NoSuchAlgorithmException
	 *                if unable to create certificate factory type.
	 * <p>
	 *
	 */
	public KeyInfo(Element node, Cipher enc) throws CertificateException,
	    NoSuchProviderException, NoSuchAlgorithmException {
		// Set once any of the four known children is found. If it is still false at the end, the
		// constructor rejects the node.
		boolean foundOne = false;
		// Parsing below reads the caller's node, while m_node keeps a deep copy. Later edits to
		// the caller's element do not reach m_node.
		m_node = (Element) node.cloneNode(true);
		m_enc = enc;

		// check to handle the case where node is something besides a KeyInfo
		String tag_name = node.getLocalName();

		// getTagName is overridden by subclasses. For OriginatorKeyInfo or RecipientKeyInfo the
		// expected local name is their own tag, so a plain KeyInfo element is rejected.
		if (!this.getTagName().equals(tag_name)) {
			throw new IllegalArgumentException("Expected KeyInfo and not "
			    + tag_name);
		}

		String name_space = node.getNamespaceURI();

		if (!Signature.getNamespaceURI().equals(name_space)) {
			throw new IllegalArgumentException("KeyInfo should be in the name "
			    + "space " + Signature.getNamespaceURI() + "and not in "
			    + name_space);
		}

		// getElementsByTagNameNS searches all descendants, not only direct children. A KeyValue
		// nested anywhere below the node also counts toward the limit of one.
		NodeList l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    KEYINFO_TAGS[KeyValue_IDX]);

		if (l.getLength() > 1)
			throw new IllegalArgumentException("Multiple KeyValue Items "
			    + "is not supported");

		Element keyValue_node = (Element) DOMUtils.getFromList(
		    KEYINFO_TAGS[KeyValue_IDX], l);

		if (keyValue_node != null) {
			m_keyValue = new KeyValue(keyValue_node);
			foundOne = true;
		}

		l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    KEYINFO_TAGS[X509Data_IDX]);

		if (l.getLength() > 1)
			throw new IllegalArgumentException("Multiple X509Data Items "
			    + "is not implemented");

		Element x509Data_node = (Element) DOMUtils.getFromList(
		    KEYINFO_TAGS[X509Data_IDX], l);

		if (x509Data_node != null) {
			m_x509Data = new X509Data(x509Data_node);
			foundOne = true;
		}

		l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    KEYINFO_TAGS[RetrievalMethod_IDX]);

		if (l.getLength() > 1)
			throw new IllegalArgumentException("Multiple RetrievalMethod Items "
			    + "is not implemented");

		Element retrievalMethod_node = (Element) DOMUtils.getFromList(
		    KEYINFO_TAGS[RetrievalMethod_IDX], l);

		if (retrievalMethod_node != null) {
			// The Cipher is handed only to RetrievalMethod. It is null for a cleartext key.
			m_retrievalMethod = new RetrievalMethod(retrievalMethod_node, enc);
			foundOne = true;
		}

		l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    KEYINFO_TAGS[KeyName_IDX]);

		if (l.getLength() > 1)
			throw new IllegalArgumentException("Multiple KeyNames is not"
			    + " implemented");

		Element keyName_node = (Element) DOMUtils.getFromList(
		    KEYINFO_TAGS[KeyName_IDX], l);

		if (keyName_node != null) {
			// Only the first child's value is taken, so the name must be the element's leading
			// text node. An empty KeyName has no first child and gives an empty name.
			m_keyName = keyName_node.getFirstChild() == null ? ""
			    : keyName_node.getFirstChild().getNodeValue();
			foundOne = true;
		}

		// Any one of the four children passes this check, including a RetrievalMethod or KeyName
		// on its own.
		if (!foundOne)
			throw new IllegalArgumentException("KeyInfo should have at least"
			    + " one KeyValue or X509Data.");
		checkConsistency();
	} // end constructor

	/**
	 * Create <code>KeyInfo</code> from an KeyValue node.
	 *
	 * @param keyValue
	 *            KeyValue object that create the exclusive key. That node is
	 *            securely cloned and stored within.
	 */
	public KeyInfo(KeyValue keyValue) {
		// The KeyInfo element belongs to a fresh document owned by this object.
		Document document = newDocument();
		m_node = document.createElementNS(Signature.getNamespaceURI(),
		    getTagName());
		// keyValue must not be null here. appendTo builds a new KeyValue element in m_node's
		// document rather than moving an existing one.
		keyValue.appendTo(m_node);
		m_keyValue = keyValue;
	} // end constructor


	/**
	 * Create a <code>KeyInfo</code> from an <code>KeyValue Element</code>.
	 * <p>
	 *
	 * @param keyValue
	 *            KeyValue object that create the exclusive key. That node is
	 *            securely cloned and stored within.
	 * @param keyName
	 *            the name of the key.
	 */
	public KeyInfo(KeyValue keyValue, String keyName) {
		Document document = newDocument();
		m_node = document.createElementNS(Signature.getNamespaceURI(),
		    getTagName());
		// At least one of keyValue and keyName must be non-null; with both null the constructor
		// throws. An empty keyName still counts.
		boolean allOk = false;

		if (keyValue != null) {
			keyValue.appendTo(m_node);
			m_keyValue = keyValue;
			allOk = true;
		}

		if (keyName != null) {
			Element keyNameElement = document.createElementNS(Signature
			    .getNamespaceURI(), KEYINFO_TAGS[KeyName_IDX]);
			Text text = document.createTextNode(keyName);
			keyNameElement.appendChild(text);
			m_node.appendChild(keyNameElement);
			m_keyName = keyName;
			allOk = true;
		}

		if (!allOk)
			throw new IllegalArgumentException("must have at least KeyValue or "
			    + "KeyName");
	} // end constructor

	/**
	 * Create a <code>KeyInfo</code> from an <code>KeyValue Element</code>.
	 * Note: this is only to be used to encrypt using a public key.
	 * <p>
	 *
	 * @param enc
	 *            Encryption object to be used for creating the elements.
	 * @param keyValue
	 *            KeyValue object that create the exclusive key. That node is
	 *            securely cloned and stored within.
	 * @param keyName
	 *            the name of the key.
	 */
	public KeyInfo(Cipher enc, KeyValue keyValue, String keyName) {
		newDocument();
		// From here on, the children are created through enc, the same way as m_node.
		m_node = enc.createElementWithNSInDsig(this.getTagName());
		boolean allOk = false;

		if (keyValue != null) {
			// The Cipher variant of appendTo is used so that the KeyValue element is created
			// through enc, like m_node.
			keyValue.appendTo(enc, m_node);
			m_keyValue = keyValue;
			allOk = true;
		}

		if (keyName != null) {
			Element keyNameElement = enc.createElementInSig(KEYINFO_TAGS[KeyName_IDX]);
			// The text node comes from enc's document. DOM appendChild rejects a node owned by a
			// different document.
			Text text = enc.getDocument().createTextNode(keyName);
			keyNameElement.appendChild(text);
			m_node.appendChild(keyNameElement);
			m_keyName = keyName;
			allOk = true;
		}

		if (!allOk)
			throw new IllegalArgumentException("must have at least KeyValue or "
			    + "KeyName");
	} // end constructor

	/**
	 * Create a <code>KeyInfo</code> from an <code>RetrievalMethod Element</code>.
	 * Note: this is only to be used with Key Encryption.
	 * <p>
	 *
	 * @param enc
	 *            Encryption to be used to create element in signature
	 *            Namespace if this is to be signed.
	 * @param retrievalMethod
	 *            RetrievalMethod element that points to the encrypted symmetric
	 *            key
	 * @param keyName
	 *            the name of the key.
	 */
	public KeyInfo(Cipher enc, RetrievalMethod retrievalMethod, String keyName) {
		newDocument();
		m_node = enc.createElementInSig(this.getTagName());
		boolean allOk = false;

		if (retrievalMethod != null) {
			// The RetrievalMethod element is appended as returned, without importing it. It must
			// already belong to m_node's document.
			m_node.appendChild(retrievalMethod.getTopElement());
			m_retrievalMethod = retrievalMethod;
			allOk = true;
		}

		if (keyName != null) {
			Element keyNameElement = enc.createElementInSig(KEYINFO_TAGS[KeyName_IDX]);
			Text text = enc.getDocument().createTextNode(keyName);
			keyNameElement.appendChild(text);
			m_node.appendChild(keyNameElement);
			m_keyName = keyName;
			allOk = true;
		}

		if (!allOk)
			throw new IllegalArgumentException("must have at least RetrievalMethod"
			    + " or KeyName");
	} // end constructor


	/**
	 * @return the tag name used by the class
	 */
	public String getTagName() {
		return TAG_NAME;
	}


	/**
	 * @return tag name for use by static functions.
	 */
	public static String getClassTagName() {
		return TAG_NAME;
	}


	/**
	 * @return a string representation of the type of this KeyInfo.
	 */
	public String getType() {
		// Namespace URI and tag are joined with no separator. Subclasses contribute their own tag
		// here.
		return Signature.getNamespaceURI() + getTagName();
	}


	/**
	 * Add this <code>KeyInfo</code> in a node in a document.  Note: It
	 * inserts a new cloned copy.
	 * @param parent the location in the document of the parent of the new
	 *            <code>KeyInfo</code>.
	 * @return the new node created under the parent.
	 */
	public Element insertAt(Element parent) {
		return DOMUtils.insertAt(parent, m_node);
	}


	/**
	 * Add this <code>KeyInfo</code> in a node in a document.  Note: It
	 * inserts a new cloned copy.
	 * @param parent the location in the document of the parent of the new
	 *            <code>KeyInfo</code>.
	 * @param sig Signature object to be considered the official creator of the
	 * KeyInfo element.
	 * @return the new node created under the parent.
	 */
	public Element insertAt(Signature sig, Element parent) {
		return sig.adoptChild(parent, m_node);
	}

	/**
	 * @return the <code>KeyValue</code> associated with this key. For this
	 *         class, the key value
	 */
	public KeyValue getKeyValue() {
		return m_keyValue;
	} // end getKeyValue


	/**
	 * @return the <code>RetrievalMethod</code> associated with this key.
	 */
	public RetrievalMethod getRetrievalMethod() {
		return m_retrievalMethod;
	} // end getRetrievalMethod


	/**
	 * @return the name of the key.  The parser checks that there is at most one
	 * <code>KeyName</code> Element.  The name is returned as is (i.e. to be
	 * associated with this class structure of KeyInfo).
	 */
	public String getKeyName() {
		return m_keyName;
	} // end getKeyName


	/**
	 * @return the public key represented by this object.  This routine does
	 * not check to see if the key is inside a X509Data which has a public
	 * key in it.  It thus does not check for consistancy.
	 * @exception NullPointerException
	 *                if the instantiation arguments was not sufficient to
	 *                specify a key. Or extraction of that key is not
	 *                implemented.
	 */
	public PublicKey getPublicKey() {
		if (m_keyValue != null)
			return getKeyValue().getPublicKey();
		else if (m_x509Data != null)
			return m_x509Data.getPublicKey();
		else
			throw new NullPointerException(" instantiation arguments were not"
			    + " sufficient to specify a key. Or extraction of that key is"
			    + " not implemented.");
	} // end getPublicKey


	/**
	 * Check that the key in the KeyValue and the key in the X509Data agree.
	 * Throw an exception if there is a problem.
	 */
	private void checkConsistency() throws CertificateEncodingException {
		/*
		 * Verify all values are consistent.
		 */
		if (m_keyValue != null && m_x509Data != null) {
			byte[] x509Encoded = null;

			try {
				// If the X509Data has no certificate its key is null and this throws
				// NullPointerException. That case is treated as nothing to compare, so the check passes.
				x509Encoded = m_x509Data.getPublicKey().getEncoded();
			} catch (NullPointerException e) {
				return;
			}

			byte[] keyEncoded = m_keyValue.getPublicKey().getEncoded();

			// Arrays.equals compares contents byte by byte.
			if (!Arrays.equals(keyEncoded, x509Encoded))
				throw new IllegalArgumentException("X509Data do not correspond to"
				    + " same public key as in described in KeyValue");
		}
	} // end checkConsistency


	/**
	 * This is a comparison for equality of two instances of
	 * com.hp.security.xml.dsig.key.KeyInfo.
	 * If the object is a <code>KeyInfo</code> then it is compared to other
	 * instances of <code>KeyInfo</code>.
	 * <p>
	 *
	 * @param keyInfo
	 *            the object to be compared for equality
	 * @return true if the objects are equal.
	 */
	public boolean equals(Object keyInfo) {
		// Only KeyInfo instances, subclasses included, can compare equal. Null and any other type
		// give false.
		boolean retval = false;

		/*
		 * first check to make certain that the object being checked carries the
		 * same class type.
		 */
		if (keyInfo != null && (keyInfo instanceof KeyInfo))
			retval = equalAsKeyInfoType(keyInfo);

		return retval;
	} // end equals


	/**
	 * @return a hash of the public key's encoding, in line with equals; 0 without a key.
	 */
	public int hashCode() {
		try {
			return Arrays.hashCode(getPublicKey().getEncoded());
		} catch (NullPointerException e) {
			return 0;
		}
	} // end hashCode


	/**
	 * This is a comparison for equality of two instances of KeyInfo objects. If
	 * the object is a subtype of KeyInfo, that subtype structure is not
	 * compared.
	 * <p>
	 *
	 * @param keyInfo
	 *            an <code>KeyInfo</code> object
	 * @return true if the <code>KeyInfo</code> has the same public key.  It
	 * does the comparison using both the <code>KeyValue</code> information
	 * (if present) or the <code>X509Data</code> information (if present).  If
	 * both are present, it assumes that the check for consistancy between the
	 * two has already been made.
	 */
	protected boolean equalAsKeyInfoType(Object keyInfo) {
		Key key1 = null;
		Key key2 = null;
		KeyInfo compare_keyInfo = (KeyInfo) keyInfo;

		// Keys are compared by their encoded bytes, so two different Key classes with the same
		// encoding are equal. A side with neither KeyValue nor X509Data throws
		// NullPointerException in getPublicKey and yields false.
		try {
			key1 = this.getPublicKey();
			key2 = compare_keyInfo.getPublicKey();

			byte[] encoded1 = key1.getEncoded();
			byte[] encoded2 = key2.getEncoded();

			return Arrays.equals(encoded1, encoded2);
		} catch (NullPointerException e) {
			return false; // just return false since it is not even close to
			              // equal.
		}
	} // end equalAsKeyInfoType

}
