/*
 * Wraps one ds:Object element of a signature, either read from an existing DOM element or built
 * new through the owning Signature. In both cases the wrapper holds the live element, so addNode,
 * addText and addManifest change the signature's DOM directly. Manifest children are also kept in
 * a separate list, in the order they were found or added. digestManifestReferences and
 * verifyManifestReferences walk that list to digest or check each manifest's references. Id,
 * MimeType and Encoding are cached as strings for the getters and for equals.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;
import com.hp.security.xml.dsig.reference.Manifest;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *  Implements ds:Object element of a signature.
 *
 */

public class ObjectElement
{

   private static final String TAG_NAME = "Object";

   private static final String ATTR_ID_NAME = "Id";

   private static final String ATTR_MIME_NAME = "MimeType";

   private static final String ATTR_ENCODING_NAME = "Encoding";

   private String m_Id = null;
   private String m_MimeType = null;
   private String m_EncodingType = null;
   private Signature m_signature = null;
   /**
    * Holds only Manifest wrappers: those found as direct children when parsing and those made by
    * addManifest. Other content added through addNode or addText lives only in the DOM and is
    * never digested or verified here.
    */
   private Vector m_contents = new Vector();

   /**
    * The live element, not a copy; every add method appends to it, so changes show up wherever the
    * element is already placed.
    */
   private Element m_element = null;

   public ObjectElement( Element objectElement
                       , Signature signature
                       )
   {
      // Both the local name and the namespace must match, so an element named Object in any other
      // namespace is rejected with IllegalArgumentException before any field is set.
      if ( !getTagName().equals(objectElement.getLocalName()) )
      {
         throw new IllegalArgumentException( "element name is \""
         + objectElement.getLocalName()+"\", expected \""+getTagName()
         + "\"" );
      }
      if ( !Signature.getNamespaceURI().equals
                         (objectElement.getNamespaceURI()) )
      {
         throw new IllegalArgumentException( "element namespace is \""
         + objectElement.getNamespaceURI()+"\", expected \""
         + Signature.getNamespaceURI()+"\"" );
      }
      
      m_element = objectElement;
      m_signature = signature;

      // DOM getAttribute returns an empty string, not null, for an absent attribute, so a parsed
      // object never holds null here; the building constructor stores its arguments as given, null
      // included.
      m_Id = objectElement.getAttribute( ATTR_ID_NAME );
      
      m_EncodingType = objectElement.getAttribute(ATTR_ENCODING_NAME);
      
      m_MimeType = objectElement.getAttribute(ATTR_MIME_NAME);
      
      // Only direct children in the signature namespace whose local name is the Manifest tag are
      // wrapped. Manifests nested deeper and elements of any other name are left untouched.
      NodeList nl = objectElement.getChildNodes();
      int len = nl.getLength();
      for ( int i = 0; i < len; i++ )
      {
         Node item = nl.item(i);
         if ( (item instanceof Element)
         && Signature.getNamespaceURI().equals(item.getNamespaceURI()) )
         {
            Element el = (Element)item;
            String localName = el.getLocalName();
            if ( Manifest.getTagName().equals(localName) )
            {
               m_contents.addElement( new Manifest(el,m_signature) );
            }
         }

      }
   }

   public ObjectElement( Signature signature
                       , String    id 
                       , String    mimeType 
                       , String    encoding 
                       ) 
   {
      m_signature = signature;
      m_Id = id;
      m_MimeType = mimeType;
      m_EncodingType = encoding;

      m_element = signature.createElement( getTagName() );

      // Each attribute is written only for a non-empty value, so a null or empty argument leaves
      // it out of the element while the field keeps the argument as given.
      if ( !DOMUtils.isEmpty(m_Id) )
      {
         m_element.setAttributeNS
            ( null, ATTR_ID_NAME, m_Id );
      }
      if ( !DOMUtils.isEmpty(m_MimeType) )
      {
         m_element.setAttributeNS
            (null, ATTR_MIME_NAME, m_MimeType);
      }
      if ( !DOMUtils.isEmpty(encoding) )
      {
         m_element.setAttributeNS(null
                                 ,ATTR_ENCODING_NAME, encoding);
      }
      
   }  

   /**
    * Appends a node, importing it first if it belongs to another document.
    */
   public Node addNode(Node aNode)
   { 
      Node toBeAdded = aNode;
      
      // DOM forbids appending a node owned by another document, so a deep copy is imported first.
      // The node returned is that copy, and later changes to aNode do not reach this element.
      if (m_element.getOwnerDocument() != aNode.getOwnerDocument()) {
          toBeAdded = m_element.getOwnerDocument().importNode(aNode, true);
      }            
      
      return m_element.appendChild(toBeAdded);
   }

   public Node addText(String aText)
   {
       Document doc = m_element.getOwnerDocument();

       // Each call appends a separate text node after the current last child; earlier text nodes
       // are not merged with it.
       Text textNode = doc.createTextNode( aText );

       return m_element.appendChild(textNode);
   }

   public Manifest addManifest(String id)
   {
      // The manifest is recorded in m_contents and appended in the DOM, so the two walks below
      // digest and verify it too.
      Manifest obj = new Manifest( m_signature, id );
      m_contents.addElement( obj );
      m_element.appendChild( obj.getElement() );
      return obj;
   }

   public void digestManifestReferences()
   {
      // Manifests are digested in the order they were parsed or added; anything in m_contents that
      // is not a Manifest is skipped.
      for ( Enumeration en = m_contents.elements() 
          ; en.hasMoreElements() 
          ; )
      {
         Object item = en.nextElement();
         if ( item instanceof Manifest )
         {
            Manifest manifest = (Manifest)item;
            manifest.digestReferences();
         }
      }
   }

   /**
    * Verifies the references of every Manifest, adding a ManifestStatus
    * for each one to the given Status.
    */
   public boolean verifyManifestReferences( Status status )
   {
      boolean retVal = true;
      for ( Enumeration en = m_contents.elements() 
          ; en.hasMoreElements() 
          ; )
      {
         Object item = en.nextElement();
         if ( item instanceof Manifest )
         {
            Manifest manifest = (Manifest)item;
            // The status entry, named by the manifest Id and an XPointer to its element, is added
            // before the references are checked. So every manifest the loop reaches gets an entry,
            // and with exit-on-failure the ones after the first failure get none.
            Status.ManifestStatus ms =
               status.addManifestStatus
                  ( manifest.getId()
                   ,m_signature.getXPointerString(manifest.getElement())
                     );
            if (manifest.verifyReferences( status )==false)
            {
               // INVALID_REFERENCE is set only on failure; a passing manifest keeps whatever
               // initial value addManifestStatus gave it.
               ms.setStatus(Status.INVALID_REFERENCE);
               retVal = false;
               if ( m_signature.isExitOnFailure() )
               {
                  break;
               }
            }
         }
      }
      return retVal;
   }

   public final String getId()
   {
      return m_Id;
   }

   public final String getEncodingType()
   {
       return m_EncodingType;
   }

   public final String getMimeType()
   {
       return m_MimeType;
   }

   public Element insertAt( Element parent )
   {
      return DOMUtils.insertAt(parent,m_element);
   }

   public static final String getTagName()
   {
      return TAG_NAME;
   }

   public Element getElement()
   {
      return m_element;
   }


   /**
    * Compares Id, then MimeType, then Encoding, using DOMUtils.isEmpty for the empty case. When a
    * field is empty on this side, the answer depends only on whether the other side's field is
    * also empty, and later fields are not checked. For example, two objects with no Id compare
    * equal whatever their MimeType. Manifest contents are never compared.
    */
   public final boolean equals( Object obj )
   {
      if ( obj!=null && obj instanceof ObjectElement )
      {
         ObjectElement other = (ObjectElement)obj;
         if ( other==this )
         {
            return true;
         }
         if ( DOMUtils.isEmpty(m_Id) )
         {
            return ( DOMUtils.isEmpty(other.m_Id) );
         }
         if ( !m_Id.equals(other.m_Id) )
         {
            return ( false );
         }
         if ( DOMUtils.isEmpty(m_MimeType) )
         {
            return ( DOMUtils.isEmpty(other.m_MimeType) );
         }
         if ( !m_MimeType.equals(other.m_MimeType) )
         {
            return ( false );
         }
         if ( DOMUtils.isEmpty(m_EncodingType) )
         {
            return ( DOMUtils.isEmpty(other.m_EncodingType) );
         }
         if ( !m_EncodingType.equals(other.m_EncodingType) )
         {
            return ( false );
         }
         return true;
      }
      return false;
   }

}
