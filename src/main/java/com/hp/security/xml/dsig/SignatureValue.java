/*
 * Reuses DigestValue's handling for the signature value element and changes only the tag name that
 * getMyTagName reports. Each constructor passes its argument straight to the matching DigestValue
 * constructor, so parsing and building behave as they do for a digest value.
 */
package com.hp.security.xml.dsig;

import com.hp.security.xml.dsig.signed.DigestValue;

import org.w3c.dom.Element;

public class SignatureValue extends DigestValue {
	public final static String TAG_NAME = "SignatureValue";
	private final static String NAME_SPACE = "http://www.w3.org/2000/09/xmldsig#"; //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.hp.security.xml.dsig.signed.DigestValue#getMyTagName()
	 */
	protected String getMyTagName() {
		return TAG_NAME;
	}

	public static String getTagName() {
		return TAG_NAME;
		}

	public SignatureValue(Element elt) {
		super(elt);
		}

	public SignatureValue(byte[] signatureValue) {
		super(signatureValue);
	}

	public SignatureValue(Signature signature, byte[] digestValue) {
		super(signature, digestValue);
	}

}
