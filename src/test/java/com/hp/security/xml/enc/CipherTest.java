/*
 * Checks that Cipher builds elements that declare both the encryption and the signature namespace,
 * and that its find helpers match by the encryption namespace.
 */
package com.hp.security.xml.enc;

import static org.junit.Assert.*;

import com.hp.security.xml.Xml;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CipherTest {

    @Test
    public void elementsDeclareBothNamespacesAndAreFound() throws Exception {
        Element data = Cipher.newInstance().createElementWithNS("EncryptedData");
        assertEquals(Cipher.getNamespaceURI(), data.lookupNamespaceURI("enc"));
        assertEquals("http://www.w3.org/2000/09/xmldsig#", data.lookupNamespaceURI("ds"));

        // The unprefixed EncryptedData has no namespace, so only the two x: elements count;
        // findFirst returns the first in document order and null when nothing matches.
        Document doc = Xml.parse("<doc xmlns:x='" + Cipher.getNamespaceURI() + "'><x:EncryptedData Id='a'/>"
            + "<EncryptedData/><x:EncryptedData Id='b'/></doc>");
        assertEquals(2, Cipher.find(doc, "EncryptedData").getLength());
        assertEquals("a", Cipher.findFirst(doc, "EncryptedData").getAttribute("Id"));
        assertNull(Cipher.findFirst(doc, "CipherData"));
    }
}
