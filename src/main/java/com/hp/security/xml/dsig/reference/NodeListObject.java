package com.hp.security.xml.dsig.reference;

import org.w3c.dom.NodeList;

/**
 * A list of nodes as transform input or output.
 */
public class NodeListObject extends TransformObject {
    private NodeList m_nodes;

    public NodeListObject(NodeList nodes) {
        m_nodes = nodes;
    }

    public int getType() {
        return CLASS_NODELIST;
    }

    public NodeList getNodeList() {
        return m_nodes;
    }
}
