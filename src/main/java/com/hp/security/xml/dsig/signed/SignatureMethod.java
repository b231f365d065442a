/*
 * Wraps a ds:SignatureMethod element, which carries an Algorithm attribute and an optional
 * HMACOutputLength child. The parsing constructor checks the name, the namespace and the child's
 * value, and keeps a deep copy of the element. The other constructors build a new element, through
 * an owner Signature when one is given and through a plain Document otherwise, and write the
 * attribute and child from the arguments. equals compares the algorithm string and the output
 * length, not the DOM.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.dsig.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Implements ds:SignatureMethod element of a signature.
 *
 */

public class SignatureMethod
{

   private static final String TAG_NAME = "SignatureMethod";

   private static final String ATTR_NAME = "Algorithm";

   private static final String[] SIGNATUREMETHOD_TAGS = 
                                    {"HMACOutputLength"};

   private static final int HMACLEN_IDX = 0;

   /**
    * Smallest HMACOutputLength, in bits, accepted when parsing
    * (XML Signature recommendation, second edition).
    */
   private static final int HMAC_MIN_OUTPUT_LENGTH = 80;

   private int[] m_params = new int[HMACLEN_IDX+1];


   private String m_signatureMethod;
   
   /**
    * Extracted from the ds:HMACOutputLength element content.
    */
   private Integer m_hmacOutputLength;
      
   private Element m_node;

   public SignatureMethod( Element signatureMethod )
   {
      String elementNS = signatureMethod.getNamespaceURI();
      String ns = Signature.getNamespaceURI();

      // The deep copy is taken before the checks below. Later edits to the source element and to
      // m_node do not affect each other.
      m_node = (Element)signatureMethod.cloneNode(true);

      if ( !TAG_NAME.equals(signatureMethod.getLocalName()) ) 
      {
         throw new IllegalArgumentException
            ( "SignatureMethod tag name should be SignatureMethod" );
      }

      if ( !ns.equals(elementNS) )
      {
         throw new IllegalArgumentException
            ( "SignatureMethod tag name should be in the " +
              Signature.getNamespaceURI() +
              " name space and not " + 
              signatureMethod.getNamespaceURI() );
      }

      m_signatureMethod = signatureMethod.getAttribute( ATTR_NAME );

      // getElementsByTagNameNS searches all descendants, not just direct children. So any second
      // element in the signature namespace anywhere below, whatever its name, triggers the
      // exception that follows.
      NodeList nl = 
         signatureMethod.getElementsByTagNameNS(ns,"*");

      if ( nl.getLength() > 1 ) // multiple non-unique children
      {
         throw new IllegalArgumentException("Multiple HMACOutputLength"+
                                            " is not implemented");
      }
      
      Element currentElem = 
         (Element)DOMUtils.getFromList(SIGNATUREMETHOD_TAGS[HMACLEN_IDX], nl);
   
      // if HMACOutputLength was found, we set 
      // m_hmacOutputLength to its value
      if(currentElem == null)
      {
         m_hmacOutputLength = null;
      }
      else
      {
         // The first child's text is trimmed and parsed as a decimal integer, so " 160 " yields
         // 160. Non-numeric text throws NumberFormatException, and an element with no children has
         // no first child to read.
         m_hmacOutputLength = 
            new Integer(currentElem.getFirstChild().getNodeValue().trim());
         // Lengths below 80 bits are rejected: 80 or 160 pass, while 64 throws
         // IllegalArgumentException.
         if ( m_hmacOutputLength.intValue() < HMAC_MIN_OUTPUT_LENGTH )
         {
            throw new IllegalArgumentException
               ( "HMACOutputLength must be at least " +
                 HMAC_MIN_OUTPUT_LENGTH + " bits, not " +
                 m_hmacOutputLength );
         }
      }
   }
   
   public SignatureMethod( Document doc
                         , String signatureMethod
                         ) 
   {
      this(doc,signatureMethod,null);
   }
   
   public SignatureMethod( Document doc
                         , String signatureMethod
                         , Integer hmacOutputLength
                         ) 
   {
      this( doc, null, signatureMethod, hmacOutputLength );
   }

   public SignatureMethod( Signature owner
                         , String signatureMethod
                         ) 
   {
      this(null,owner,signatureMethod,null);
   }

   /**
    * Creates the element through the owner signature if given,
    * otherwise through the document.
    */
   public SignatureMethod( Document doc
                         , Signature owner
                         , String signatureMethod
                         , Integer hmacOutputLength
                         ) 
   {
      String ns = Signature.getNamespaceURI();
      // A null algorithm is stored as an empty string, which lets equals call
      // m_signatureMethod.equals without a null check.
      m_signatureMethod = signatureMethod==null ? "" : signatureMethod;
      
      m_hmacOutputLength = hmacOutputLength;

      // With an owner, every element comes from owner.createElement and doc is not used, which is
      // how the Signature-only constructor can pass a null document. Without an owner, doc must be
      // non-null.
      if ( owner != null )
      {
         m_node = owner.createElement( getTagName() );
      }
      else
      {
         m_node = doc.createElementNS( ns, TAG_NAME );
      }

      // add attribue 
      m_node.setAttributeNS( null, ATTR_NAME, signatureMethod );

      // if hmacOutpuLength is present, we add it as 
      // a ds:HMACOutputLength element:
      if(hmacOutputLength != null)
      {
         Element currentElem;
         if ( owner != null )
         {
            currentElem = owner.createElement(SIGNATUREMETHOD_TAGS[HMACLEN_IDX]);
         } 
         else 
         {
            currentElem = doc.createElementNS(Signature.getNamespaceURI(),
                                              SIGNATUREMETHOD_TAGS[HMACLEN_IDX]);
         }
         // The text node is created by the child's own owner document, so it lands in the same
         // document whichever branch made the element. Integer.toString writes 128 as "128".
         currentElem.appendChild(currentElem.getOwnerDocument().createTextNode(hmacOutputLength.toString()));
         m_node.appendChild(currentElem);
      }
   }

   public String getSignatureMethod()
   {
      return m_signatureMethod;
   }
   
   /**
    * Returns the HMAC output length if present, otherwise null.
    * 
    * @return Integer representing the HMAC output length or null if not present
    */
   public Integer getHmacOutputLength()
   {
      return m_hmacOutputLength;
   }      

   public Element insertAt( Element parent )
   {
      return DOMUtils.insertAt(parent,m_node);
   }

   public static String getTagName()
   {
      return TAG_NAME;
   }

   public String getType()
   {
      // Namespace and tag name are joined with no separator between them.
      return Signature.getNamespaceURI()
           + TAG_NAME;
   }

   public Element getElement()
   {
      return m_node;
   }

   /**
    * Two instances are equal when their algorithm strings match and their output lengths are both
    * null or equal Integers. Any other pairing ends in false, for example 128 against 160, or 128
    * against none.
    */
   public boolean equals( Object obj )
   {
      if ( obj!=null && obj instanceof SignatureMethod )
      {
         SignatureMethod other = (SignatureMethod)obj;
         if (!m_signatureMethod.equals(other.m_signatureMethod))
         {
            return ( false );
         }
         else 
         {
             if(m_hmacOutputLength == null && other.m_hmacOutputLength == null)
             {
                 return true;
             }
             else if((m_hmacOutputLength == null && other.m_hmacOutputLength != null) ||
                     (m_hmacOutputLength != null && other.m_hmacOutputLength == null))
             {
                 return false;
             }
             else if(m_hmacOutputLength.equals(other.m_hmacOutputLength))
             {
                 return true;
             }

         }
      }
      return false;
   }

   public Element getTopElement()
   {
      System.out.println("debugging!");
      return m_node;
   }
  
}
