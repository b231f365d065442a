package com.hp.security.xml.dsig.key;

import com.hp.security.xml.common.types.CryptoBinary;
import com.hp.security.xml.enc.Cipher;

import java.security.Key;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one CryptoBinary slot per tag, in the order of the tags array; subclass index constants
 * must follow that order.
 */
abstract class BaseKey implements Key, KeySpec, PublicKey
    {
    private String[] m_tags;
    private CryptoBinary[] m_params;
    private String m_keyTagName;
    protected PublicKey m_publicKey;

    protected abstract String getNamespaceURI();

    protected BaseKey(String name, String[] tags)
    	{
    	m_keyTagName = name;
    	m_tags = tags;
    	// Every slot starts null, and null slots are left out when the key is written.
    	m_params = new CryptoBinary[tags.length];
    	}

    /**
     * Reads the key parameters from the child elements of elt, one per tag.
     * @param tagName
     * @param tags
     * @param elt
     */
    protected BaseKey(String tagName, String[] tags, Element elt)
    	{
    	this(tagName, tags);

    	// A node from a non-namespace-aware DOM has a null local name, so it fails here with
    	// IllegalArgumentException.
    	if (!tagName.equals(elt.getLocalName()))
    	    throw new IllegalArgumentException("Tag name should be " + tagName + " and not " + elt.getLocalName());//$NON-NLS-1$ //$NON-NLS-2$
    	if (!getNamespaceURI().equals(elt.getNamespaceURI()))
    	    throw new IllegalArgumentException("Elt name space should be " + getNamespaceURI() + " and not " + elt.getNamespaceURI());//$NON-NLS-1$ //$NON-NLS-2$

    	NodeList nodes;

    	for (int i = 0; i < tags.length; i++)
    	    {
    	    setParam(i, null);// clear the value

    	    // getElementsByTagNameNS searches all descendants, not only direct children, and the
    	    // first match in document order is used.
    	    nodes = elt.getElementsByTagNameNS(getNamespaceURI(), tags[i]);

    	    if (nodes != null && nodes.getLength() > 0)
    		{
    		// The first child of the matched element must exist; an empty element throws
    		// NullPointerException here.
    		setParam(i, new CryptoBinary(nodes.item(0).getFirstChild().getNodeValue()));
    		}
    	    }
    	}

    protected void setParam(int index, CryptoBinary value)
    	{
    	m_params[index] = value;
    	}

    protected CryptoBinary getParam(int index)
    	{
    	return m_params[index];
    	}

    /**
     * Writes the non-null params in tag order as children of a new key element and appends that
     * element to elt.
     */
    Element appendTo(Cipher cipher, Element elt)
	    {
	    Element keyElt = cipher.createElementWithNS(m_keyTagName);
	    Document doc = cipher.getDocument();
	    Node node;

	    for (int i = 0; i < m_tags.length; i++)
		{
		if (getParam(i) != null)
		    {
		    node = cipher.createElement(m_tags[i]);
		    node.appendChild(doc.createTextNode(getParam(i).toString()));
		    keyElt.appendChild(node);
		    }
		}
	    elt.appendChild(keyElt);
	    return keyElt;
	    }


    /**
     * Same as the Cipher variant, but the key element and its children are created in
     * getNamespaceURI() through the owner document.
     */
    Element appendTo(Element elt)
	    {
	    Document doc = elt.getOwnerDocument();
	    Element keyElt = doc.createElementNS(getNamespaceURI(), m_keyTagName);
	    Node node;

	    for (int i = 0; i < m_tags.length; i++)
		{
		if (getParam(i) != null)
		    {
		    node = doc.createElementNS(getNamespaceURI(), m_tags[i]);
		    node.appendChild(doc.createTextNode(getParam(i).toString()));
		    keyElt.appendChild(node);
		    }
		}
	    elt.appendChild(keyElt);
	    return keyElt;
	    }

	/**
	 * Requires m_publicKey to have been set by the subclass constructor; otherwise this throws
	 * NullPointerException, as do getFormat and getEncoded.
	 */
	public final String getAlgorithm()
	    {
	    return m_publicKey.getAlgorithm();
	    }


	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	public final String getFormat()
	    {
	    return m_publicKey.getFormat();
	    }

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	public final byte[] getEncoded()
	    {
	    return m_publicKey.getEncoded();
	    }


	/**
	 * Returns true if O is BaseKey and O has the same params as this object.
	 *
	 * @param o
	 * the object to be compared for equality with this object.
	 * @return true if the specified object is equal to this object and false
	 * otherwise.
	 */
	public final boolean equals(Object o)
	    {
	    // Compares only the param arrays, not the class or namespace; null or a non-BaseKey ends
	    // in a caught exception and returns false.
	    try
		{
		return Arrays.equals(m_params, ((BaseKey)o).m_params);
		}
	    catch (Exception e) {
		}
	    return false;
	    }

	/**
	 * A hash of the params, in line with equals.
	 */
	public final int hashCode()
	    {
	    return Arrays.hashCode(m_params);
	    }

    }
