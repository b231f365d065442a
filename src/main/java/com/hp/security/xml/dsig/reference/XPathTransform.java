/*
 * Selects nodes by evaluating an XPath expression as a boolean against each candidate node and
 * returns those that yield true as a NodeListObject. The expression and xpointer come either from
 * an XPath child of a Transform element or straight from the caller, and both constructors make
 * sure the FuncHere function is installed. transform() works out the namespace context node, then
 * stores an XPathContext, a prefix resolver and a compiled XPath in instance fields that eval()
 * reads for every node, so eval() only works after transform() has set them, and each call
 * rewrites that shared state. Node-set input is walked recursively; other input is checked node by
 * node without descending.
 */
package com.hp.security.xml.dsig.reference;

import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.xpath.XPathUtil;
import com.hp.security.xml.dsig.Signature;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.NodeSet;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.XPathContext;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathTransform implements TransformInterface {

    private String m_xpointer = "";
    private String m_xpathExpression = "";
    private Node m_namespaceNode;
    private XPathContext m_xpathContext;
    private PrefixResolverDefault m_prefixResolver;
    private XPath m_xpath;

    /**
     * Every XPath child in the signature namespace overwrites both fields, so with several such
     * children the last one wins; with none, both keep their initial values. Only the first child
     * node's value is read as the expression.
     */
    XPathTransform(Element element, TransformAlgorithm ta) {

        NodeList nodeList = element.getChildNodes();
        for (int i = 0, len = nodeList.getLength(); i < len; ++i) {
            Node childNode = nodeList.item(i);
            if (!(childNode instanceof Element &&
                    Signature.getNamespaceURI().equals(
                    childNode.getNamespaceURI()) &&
                    "XPath".equals(childNode.getLocalName()))) {
                continue;
            }

            // The xpointer is derived from the XPath element itself; transform() later uses it to
            // find the node that supplies namespace bindings.
            m_xpointer = XPathUtil.getXPathString(childNode);
            Node xpathNode = childNode.getFirstChild();
            if (xpathNode == null) {
                throw new IllegalStateException("XPath expression is empty");
            }
            String xpathExpression = xpathNode.getNodeValue();
            if (xpathExpression == null) {
                throw new IllegalStateException("XPath element has no value");
            }

            m_xpathExpression = xpathExpression;
        }
        installFuncHere();
    }
    XPathTransform(String xpathExpression, String xpointer)
    {
        m_xpathExpression = xpathExpression;
        m_xpointer = xpointer;
        installFuncHere();
    }


    /**
     * The first node of a node-list input, or the node of any other input, is the subtree root
     * whose owner document the xpointer is resolved against; an empty node list returns an empty
     * result at once.
     */
    public TransformObject transform(TransformObject obj, boolean excludeComments) {
        Node subTree = null;

        NodeSet selectedNodes = new NodeSet();
        switch (obj.getType()) {
            case TransformObject.CLASS_NODELIST:
                NodeList inputNodeList = ((NodeListObject)obj).getNodeList();
                if (inputNodeList.getLength() == 0 ) {
                    return new NodeListObject(selectedNodes);
                }
                subTree = inputNodeList.item(0);
                break;
            default:
                subTree = obj.getNode();
                break;
        }
        Document doc = DOMUtils.getOwnerDocument(subTree);

        try {
            // The namespace context comes from the xpointer target, or the input node without one
            if (m_xpointer != null) {
                m_namespaceNode = XPathAPI.selectSingleNode(doc, m_xpointer);
            } else {
                m_namespaceNode = subTree;
            }
            m_xpathContext = new XPathContext(m_namespaceNode);
            // A Document node is replaced by its root element so that prefixes are resolved from
            // that element's namespace declarations.
            m_prefixResolver = new PrefixResolverDefault(
                m_namespaceNode.getNodeType() == Node.DOCUMENT_NODE ?
                ((Document)m_namespaceNode).getDocumentElement() :
                m_namespaceNode);

            // Compiled once per transform() call in SELECT mode and reused by eval() for every
            // candidate node.
            m_xpath = new XPath(m_xpathExpression, null,
                                    m_prefixResolver, XPath.SELECT, null);

            // A node-set input is walked from subTree through all its descendants; any other type
            // only checks the nodes in obj.getNodeList(), without descending into them.
            switch (obj.getType()) {
                case TransformObject.CLASS_NODESET:
                    addNodes(subTree, selectedNodes, this);
                    break;
                default:
                    addNodes(obj.getNodeList(), selectedNodes, this);
                    break;
            }

            int len = selectedNodes.size();
            for (int i = 0; i < len; i++) {
                selectedNodes.item(i);
            }
            return new NodeListObject(selectedNodes);
        } catch (TransformerException te) {
            throw new RuntimeException(te.getMessage());
        } catch (DOMException de) {
            throw new RuntimeException(de.getMessage());
        }
    }

    /**
     * Document, document-type and document-fragment nodes always give false; for the other types
     * the XPath result is converted with bool(), so for example a non-empty node-set counts as
     * true.
     */
    public boolean eval(Node currentNode) throws TransformerException {
        switch (currentNode.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.ENTITY_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
            case Node.NOTATION_NODE:
                return m_xpath.execute(m_xpathContext, currentNode,
                    m_prefixResolver).bool();
            default:
                return false;
        }
    }

    /**
     * Pre-order, depth-first walk: a node is tested and added before its children, so matches come
     * out in document order, and recursion depth equals the subtree's depth.
     */
    private static void addNodes(Node startNode,
        NodeSet selectedNodes, XPathTransform transform)
        throws TransformerException {

        if (transform.eval(startNode)) {
            selectedNodes.addNode(startNode);
        }
        for (Node child = startNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            addNodes(child, selectedNodes, transform);
        }
    }

    private static void addNodes (NodeList inputNodeList, NodeSet selectedNodes, XPathTransform transform) throws TransformerException {
        for (int i = 0, len = inputNodeList.getLength(); i < len; ++i) {
            Node currentNode = inputNodeList.item(i);
            if (transform.eval(currentNode)) {
                selectedNodes.addNode(currentNode);
            }
        }
    }

    /**
     * Installs only when FuncHere reports it is not yet available, so building many transforms
     * does not install it again.
     */
    private static void installFuncHere() {
        if (!FuncHere.isAvailable()) {
            FuncHere.installFunction();
        }
    }

}
