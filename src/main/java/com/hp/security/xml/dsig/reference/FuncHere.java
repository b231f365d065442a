package com.hp.security.xml.dsig.reference;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.compiler.Keywords;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * The XPath function here() of the XML Signature XPath filtering transform: the node set holding
 * the XPath element that carries the expression, which XPathTransform hands to its XPathContext
 * as owner object.
 */
public class FuncHere extends Function {

    public XObject execute(XPathContext xctxt) throws TransformerException {
        Node node = (Node) xctxt.getOwnerObject();
        return new XNodeSet(xctxt.getDTMHandleFromNode(node), xctxt.getDTMManager());
    }

    public void fixupVariables(Vector vars, int globalsSize) {
    }

    public static boolean isAvailable() {
        return Keywords.functionAvailable("here");
    }

    public static void installFunction() {
        FunctionTable.installFunction("here", new FuncHere());
    }
}
