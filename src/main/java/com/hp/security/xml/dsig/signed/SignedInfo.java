/*
 * Wraps a ds:SignedInfo element: one CanonicalizationMethod, one SignatureMethod and one or more
 * Reference children. Parsing checks the element, may swap it in its parent for a canonicalized
 * and re-parsed copy, then wraps the direct children and checks their counts and that at most one
 * reference has no URI. Building creates the element through the Signature with the two method
 * children in place, and addReference then appends references in call order. digestReferences and
 * verifyReferences walk the references in that same order.
 */
package com.hp.security.xml.dsig.signed;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Canonicalizer;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.JaxpUtils;
import com.hp.security.xml.dsig.Signature;
import com.hp.security.xml.dsig.Status;
import com.hp.security.xml.dsig.reference.Reference;
import com.hp.security.xml.dsig.reference.TransformAlgorithm;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Implements ds:SignedInfo element of a signature.
 */

public class SignedInfo
{
    private static final String TAG_NAME = "SignedInfo";

    private static final String ATTR_ID_NAME = "Id";

    private String m_Id = null;
    private CanonicalizationMethod m_canonicalizationMethod = null;
    private SignatureMethod m_signatureMethod = null;
    /**
     * References in document or insertion order; the digest and verify walks and equals use this
     * list, not the DOM.
     */
    private Vector m_references = new Vector();
    private Signature m_signature = null;

    /**
     * In the parsing constructor this is set only at the end, after any canonical replacement, so
     * it is the element that is actually in the tree.
     */
    private Element m_element = null;

   /**
    * Parses the SignedInfo block. Unless the canonicalization algorithm
    * has one of the Canonical XML codes, the element is first replaced in
    * its parent by its canonicalized and re-parsed form.
    */
   public SignedInfo( Element signedInfo
                    , Signature signature ) {
    String localName = signedInfo.getLocalName();
    if( !getTagName().equals(localName)) {
          throw new IllegalArgumentException( "Element tag tag shoud be \""
              + getTagName() + "\", not \"" + localName + "\"" );
    }
    String ns = Signature.getNamespaceURI();
    String nsObtained = signedInfo.getNamespaceURI();
    if (!ns.equals(nsObtained)) {
        throw new IllegalArgumentException( "Element namespace should be in \"" +
                ns + "\" name space, not \"" + nsObtained + "\""  );
    }

    m_signature = signature;

    // This descendant search returns the first CanonicalizationMethod anywhere below, nested or
    // not, in document order. It is used only to pick the algorithm here; the check that it is a
    // direct child comes later.
    NodeList signedInfoMethodList 
        = signedInfo.getElementsByTagNameNS( Signature.getNamespaceURI()
                , CanonicalizationMethod.getTagName() );

    if (signedInfoMethodList.getLength()==0) {
        throw new IllegalStateException( "CanonicalizationMethod element is not found" );
    }

    Element c14NMethodElement = (Element)signedInfoMethodList.item(0);
    String canonicalizationAlgorithm = c14NMethodElement.getAttribute("Algorithm");


    C14nAlgorithm canonicalizationAlgorithmObject = 
            C14nAlgorithm.item(canonicalizationAlgorithm);
    // The two Canonical XML codes keep the element as given. Any other code replaces it in its
    // parent by the canonicalized, re-parsed copy. After that, the caller's original Element is detached and
    // everything below, including m_element, refers to the replacement.
    switch (canonicalizationAlgorithmObject.getCode()) {
        case TransformAlgorithm.C14N_WITH_COMMENTS_CODE:
        case TransformAlgorithm.C14N_WITHOUT_COMMENTS_CODE:
            break;
        default:
            signedInfo = (Element) canonicalize(signedInfo, canonicalizationAlgorithmObject);
            break;
    }

   // From here on the Id and the children are read from the replacement element whenever
   // canonicalization ran.
   m_Id = signedInfo.getAttribute( ATTR_ID_NAME );


    NodeList nl = signedInfo.getChildNodes();
    int len = nl.getLength();

      // Only direct element children in the signature namespace count, and unknown names among
      // them are skipped. A second CanonicalizationMethod or SignatureMethod throws
      // IllegalStateException.
      for ( int i = 0; i < len; i++ ) {
         Node item = nl.item(i);
         if ( (item instanceof Element)
         && Signature.getNamespaceURI().equals(item.getNamespaceURI()) ) {
            Element el = (Element)item;

            String elementLocalName = el.getLocalName();


            if ( CanonicalizationMethod.getTagName().equals( elementLocalName ) ) {
                if ( m_canonicalizationMethod != null ) {
                        throw new IllegalStateException( "SignedInfo can have only one CanonicalizationMethod child element" );
                }
                    m_canonicalizationMethod = new CanonicalizationMethod(el);
            } else if ( SignatureMethod.getTagName().equals( elementLocalName ) ) {
                if ( m_signatureMethod != null ) {
                        throw new IllegalStateException( "SignedInfo can have only one SignatureMethod child element" );
                }
                    m_signatureMethod = new SignatureMethod(el);
            } else if ( Reference.getTagName().equals( elementLocalName ) ) {
                    m_references.addElement( new Reference(el,m_signature) );
            }
        }
    }

    if ( m_canonicalizationMethod == null ) {
        throw new IllegalStateException( "CanonicalizationMethod element is not among immediate children" );
    }
    if ( m_signatureMethod == null ) {
        throw new IllegalStateException( "SignatureMethod element is not among immediate children" );
    }
    if ( m_references.isEmpty() ) {
        throw new IllegalStateException( "Reference element is not among immediate children" );
    }
    // check that at most one is anonymous
    int anonymous=0;
    // A reference is anonymous when getURI returns null. For URIs "a", null, null the count
    // reaches 2 and parsing fails.
    for ( Enumeration e = m_references.elements() ; e.hasMoreElements() ;) {
        Reference aRef = (Reference) e.nextElement();
        if (aRef.getURI() == null) {
            anonymous++;
        }
    }
    if (anonymous > 1) {
        throw new IllegalStateException( "Only one Reference may be anonymous" );
    }

    m_element = signedInfo;
   }


    public SignedInfo( Signature signature
                       , C14nAlgorithm canonicalizationAlgorithm
                       , String signatureMethod
                       , Integer hmacOutputLength
                       , String id ) {

        // Both arguments are required; an empty or null id is allowed and only leaves the Id
        // attribute out.
        if ( canonicalizationAlgorithm==null ) {
            throw new IllegalArgumentException( "C14nAlgorithm is null" );
        }

        if ( signatureMethod==null ) {
            throw new IllegalArgumentException( "SignatureMethod is null" );
        }

        m_signature = signature;

        m_Id = id;

        m_element = signature.createElement( getTagName() );

        if ( !DOMUtils.isEmpty(m_Id) ) {
            m_element.setAttributeNS( null, ATTR_ID_NAME, m_Id );
        }

        // Children are appended in a fixed order, CanonicalizationMethod then SignatureMethod, and
        // references added later follow them.
        m_canonicalizationMethod = new CanonicalizationMethod
            ( m_element.getOwnerDocument(), signature, canonicalizationAlgorithm );
         m_element.appendChild(m_canonicalizationMethod.getElement());

         m_signatureMethod = new SignatureMethod
             ( m_element.getOwnerDocument(), signature, signatureMethod, hmacOutputLength );
        m_element.appendChild(m_signatureMethod.getElement());
   }

   public Reference addReference( String uri
                                , String type
                                , String id
                                , String hashAlgorithm ) {

        // The new reference goes to the end of both the list and the element, so digest and verify
        // follow the order of addReference calls.
        Reference obj = new Reference( m_signature, hashAlgorithm, id
                                        , uri, type );

        m_references.addElement( obj );
        m_element.appendChild( obj.getElement() );

        return obj;
   }



   public final String getId() {
      return m_Id;
   }


   public final CanonicalizationMethod getCanonicalizationMethod() {
        return m_canonicalizationMethod;
   }

   public final C14nAlgorithm getCanonicalizationAlgorithm() {
    // Both constructors always set the canonicalization method, so this call never reaches a null
    // field.
    return m_canonicalizationMethod.getAlgorithm();
  }

   public final SignatureMethod getSignatureMethod() {
        return m_signatureMethod;
   }

   public final Enumeration getReferences() {
        return m_references.elements();
   }

   public Element insertAt( Element parent ) {
      return DOMUtils.insertAt(parent,m_element);
   }


   public static final String getTagName() {
      return TAG_NAME;
   }



   /**
    * Digests the references within this SignedInfo block.
    */
   public void digestReferences() {
        // The count is kept during the walk, so a second anonymous reference throws only after
        // every earlier reference has been digested. With URIs null, "a", null, the first two are
        // digested and the third throws.
        int anonymous=0;
        for ( Enumeration e = m_references.elements() ; e.hasMoreElements() ;) {
            Reference aRef = (Reference) e.nextElement();
            
            // make sure that at most one reference has empty URI
            if (aRef.getURI() == null) {
                anonymous++;
            }
            if (anonymous > 1) {
                throw new IllegalStateException( "Only one Reference can be anonymous" );
            }
            
            aRef.digest();    // do not consider return value
        }
   }


   public boolean verifyReferences() {
      // The Status made here is thrown away, so callers only get the boolean.
      return verifyReferences( new Status() );
   }



   public boolean verifyReferences(Status status) {
      boolean retval = true;
      int anonymous=0;

      for ( Enumeration e = m_references.elements() ; e.hasMoreElements() ;)
      {
        Reference aRef = (Reference) e.nextElement();

        // make sure that at most one reference has empty URI
        if (aRef.getURI() == null) {
            anonymous++;
        }
        // As in digestReferences, the anonymous check runs before each verify. Without
        // exit-on-failure every reference is checked, and the result is false if any one failed.
        if (anonymous > 1) {
            throw new IllegalStateException( "Only one Reference can be anonymous" );
        }
        if (!aRef.verify(status))
        {
            retval = false;
            if ( m_signature.isExitOnFailure() )
            {
                break;
            }
        }
      }

      return ( retval );
   }

   /**
    * Linear search by Reference.equals; returns the first match, or null when none matches.
    */
   private final Reference findReference(Reference other) {
      for ( Enumeration e = m_references.elements()
          ; e.hasMoreElements()
          ; )
      {
         Reference aRef = (Reference)e.nextElement();
         if ( aRef.equals(other) )
         {
            return aRef;
         }
      }
      return null;
   }


   /*
    * Replaces the node in its parent by its canonicalized, re-parsed
    * form and returns the replacement.
    */
   public static Node canonicalize(Node in, C14nAlgorithm algorithm) {
            // Name and namespace are captured before the node is detached. They are used both to
            // find its copy in the re-parsed tree and to find the node placed back into the
            // parent.
            String namespace = in.getNamespaceURI();
            String name = in.getLocalName();
            // The parent is canonicalized rather than the node, so the output has the parent as
            // its root and the node among its children. in must have a parent, because it is
            // replaced inside it below.
            Canonicalizer canonicalizer 
                = new Canonicalizer(in.getParentNode(), algorithm);

            // The bytes are parsed with validation on and entity references left unexpanded. The
            // root's first child element with the same name and namespace is then taken as the
            // canonical copy.
            Document doc = JaxpUtils.parse(new ByteArrayInputStream(canonicalizer.getValue())
                , true    // validate
                , false    // expand EntityRef
                );
            Node root = doc.getDocumentElement();
            Node replacement = DOMUtils.findFirstChildNS(root, name, namespace, Node.ELEMENT_NODE);
            if (replacement==null) {
                throw new RuntimeException ("Failure to canonicalize element "+name);
            }
            // replace the element
            try {
                Document topLevelDocument = in.getOwnerDocument();
                // The copy belongs to the freshly parsed document, so it is deep-imported into the
                // original document before it can replace the node.
                Node barenode = topLevelDocument.importNode(replacement, true);
                Node parent = in.getParentNode();
                parent.replaceChild(barenode, in);
                in = DOMUtils.findFirstChildNS(parent, name, namespace, Node.ELEMENT_NODE);
                if (in==null) {
                    throw new RuntimeException ("Failure to replace "+name+" with canonicalized element");
                }
            } catch (DOMException e) {
                // Only the DOMException message is carried over; its code and cause are not kept.
                throw new RuntimeException(e.getMessage());
            }
            return in;
   }

   private static byte[] getCanonBytes(Node element, C14nAlgorithm algo) {
    // Unlike canonicalize, this canonicalizes the node itself rather than its parent and returns
    // the raw bytes without touching the tree.
    Canonicalizer canon = new Canonicalizer(element, algo);
      return canon.getValue();
   }

    public Element getElement() {
        return m_element;
    }


   /**
    * Two instances are equal when their canonicalization and signature methods match, their
    * reference counts match, and every reference of the other has an equal one here, in any order.
    * Id and element are not compared. References are not paired off one to one, so {A,B} here and
    * {A,A} there compare equal.
    */
   public final boolean equals( Object obj )
   {
      if ( obj!=null && obj instanceof SignedInfo )
      {
         SignedInfo other = (SignedInfo)obj;
         if ( !m_canonicalizationMethod.equals(other.m_canonicalizationMethod) )
         {
            return ( false );
         }
         if ( !m_signatureMethod.equals(other.m_signatureMethod) )
         {
            return ( false );
         }
         if ( m_references.size() != other.m_references.size() )
         {
            return ( false );
         }
         for ( Enumeration e = other.m_references.elements()
             ; e.hasMoreElements()
             ; )
         {
            Reference thisRef = findReference( (Reference)e.nextElement() );
            if ( thisRef==null )
            {
               return ( false );
            }
         }
         return ( true );
      }
      return ( false );
   }

}
