package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.CryptoBinary;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.enc.Cipher;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Representation of XML Signature <tt>&lt;KeyValue&gt;</tt>. It holds one
 * DSA, RSA or Diffie-Hellman key value.
 */
public class KeyValue {
	private Element m_node;

	/**
	 * getPublicKey returns this object directly as the PublicKey.
	 */
	private BaseKey m_key = null;

	private String m_keyTagName = null;

	private static final String TAG_NAME = "KeyValue";

	private String[] m_tags;


	/**
	 * Each call builds a new empty, namespace-aware document. Parser configuration failure becomes
	 * an Error.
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
	 * Create <code>KeyValue<code/> from an XML a <code>node</code>.
	 * <p>
	 * @param node Element describing a <code>KeyValue</code>.
	 *
	 * @exception IllegalArgumentException
	 * if <code>node</code> is not a correctly formated KeyValue Element
	 */
	public KeyValue(Element node) {
		boolean aok = false;
		// Checks and lookups below read the caller's node, while m_node keeps a deep copy.
		m_node = (Element) node.cloneNode(true);

		// check to handle the case where node is something besides a KeyValue
		String tag_name = node.getLocalName();

		if (!TAG_NAME.equals(tag_name)) {
			throw new IllegalArgumentException("Expected " + TAG_NAME
			    + " and not " + tag_name);
		}

		String name_space = node.getNamespaceURI();

		if (!Signature.getNamespaceURI().equals(name_space)) {
			throw new IllegalArgumentException("KeyValue should be in the name"
			    + " space " + Signature.getNamespaceURI() + "and not in "
			    + name_space);
		}

		NodeList l;

		// Key types are probed in the order DSA, RSA, DH, and the first type found wins. Only the
		// first element of that type is used, and any other key children are ignored. The search
		// covers all descendants.
		if ((l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    DSAKeyValue.getTagName())) != null && l.getLength() > 0) {
			m_key = new DSAKeyValue((Element) l.item(0));
			aok = true;
		} else if ((l = node.getElementsByTagNameNS(Signature.getNamespaceURI(),
		    RSAKeyValue.getTagName())) != null && l.getLength() > 0) {
			m_key = new RSAKeyValue((Element) l.item(0));
			aok = true;
		} else if ((l = node.getElementsByTagNameNS(Cipher.getNamespaceURI(),
		    DHKeyValue.getTagName())) != null && l.getLength() > 0) {
			m_key = new DHKeyValue((Element) l.item(0));
			aok = true;
		}

		if (!aok) {
			// Reached when no DSA, RSA or DH child is found in its expected namespace.
			throw new IllegalArgumentException("KeyValue is not implemented for "
			    + node.getLocalName());
		}
	} // end constructor


	/**
	 * Create <code>KeyValue<code/> from a Diffie-Hellman Key.
	 * <p>
	 * @param key The java key for this actual key.
	 */
	public KeyValue(DHPublicKey key) {
		// Unlike the other constructors, this one creates the element through a new Cipher instead
		// of a private document.
		Cipher enc = Cipher.newInstance();
		newDocument();
		BaseKey bKey =  new DHKeyValue(key);
		m_node = enc.createElementInSig(TAG_NAME);
		bKey.appendTo(enc, m_node);
		m_key = bKey;
	}

	/**
	 * Create <code>KeyValue<code/> from P, G, and Y of a DH Key.
	 * <p>
	 * @param p P value of DH Group.
	 * @param g G value of DH Group.
	 * @param y Y value of DH Group.
	 */
	public KeyValue(CryptoBinary p, CryptoBinary g, CryptoBinary y) {
		Document document = newDocument();
		BaseKey newKey = new DHKeyValue(p, g, y);
		m_node = document.createElementNS(Signature.getNamespaceURI(), TAG_NAME);
		newKey.appendTo(m_node);
		m_key = newKey;
	}


	/**
	 * Create <code>KeyValue<code/> from an RSA Key.
	 * <p>
	 * @param key The java key for this actual key.
	 */
	public KeyValue(RSAPublicKey key) {
		Document document = newDocument();
		BaseKey newKey = new RSAKeyValue(key);
		m_node = document.createElementNS(Signature.getNamespaceURI(), TAG_NAME);
		newKey.appendTo(m_node);
		m_key = newKey;
	}


	/**
	 * Create <code>KeyValue<code/> from a DSA Key.
	 * <p>
	 * @param key The java key for this actual key.
	 */
	public KeyValue(DSAPublicKey key) {
		Document document = newDocument();
		BaseKey newKey = new DSAKeyValue(key);
		m_node = document.createElementNS(Signature.getNamespaceURI(), TAG_NAME);
		newKey.appendTo(m_node);
		m_key = newKey;
	}


	/**
	 * Create <code>KeyValue<code/> from P, Q, and G of a DSA Key.
	 * <p>
	 * @param key Java object presentation of the DSA key.
	 * @param p P value of DSA Group.
	 * @param q Q value of DSA Group.
	 * @param g G value of DSA Group.
	 */
	public KeyValue(DSAPublicKey key, CryptoBinary p, CryptoBinary q, CryptoBinary g) {
		Document document = newDocument();
		BaseKey newKey = new DSAKeyValue(key, p, q, g);
		m_node = document.createElementNS(Signature.getNamespaceURI(), TAG_NAME);
		newKey.appendTo(m_node);
		m_key = newKey;
	}


	/**
	 * @return The public key associated with this key; null if undefined.
	 */
	public PublicKey getPublicKey() {
		return m_key;
	} // end getPublicKey


	/**
	 * @return true if the parameters are equivalent to another KeyValue object.
	 */
	public boolean equals(Object keyValue) {
		try {
			KeyValue compare_keyValue = (KeyValue) keyValue;
			// A null or non-KeyValue argument, or a null m_key, throws inside the try and ends as
			// false.
			return m_key.equals(compare_keyValue.m_key);
		} catch (Exception e) {
		}

		return false;
	} // end equals


	/**
	 * Append keyValue element to <code>KeyInfo node</code>.  This really just
	 * appends an existing value; no creation is occurring.
	 * <p>
	 * @param node node representing KeyValue to be added under.
	 * @return the element added to the parent.
	 */
	/*
	 * Only the KeyInfo class should know about this - not users.
	 */
	Element appendTo(Cipher enc, Element node) {
		// The element is created through enc, so it follows enc's document rather than node's
		// owner document.
		Element newNode = enc.createElementInSig(TAG_NAME);
		m_key.appendTo(enc, newNode);
		node.appendChild(newNode);
		return newNode;
	} // end appendTo.

	/**
	 * A new KeyValue element is built in node's owner document on each call, so the same KeyValue
	 * can be appended under several parents.
	 */
	Element appendTo(Element node) {
		Document base = node.getOwnerDocument();
		Element newNode = base.createElementNS(Signature.getNamespaceURI(),
		    TAG_NAME);
		m_key.appendTo(newNode);
		node.appendChild(newNode);
		return newNode;
	} // end appendTo.

} // end KeyValue
