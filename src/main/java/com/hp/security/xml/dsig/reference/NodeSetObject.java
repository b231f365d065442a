package com.hp.security.xml.dsig.reference;

import org.w3c.dom.Node;

/**
 * A node and its subtree as transform input or output.
 */
public class NodeSetObject extends TransformObject {
    private Node m_node;

    public NodeSetObject(Node node) {
        m_node = node;
    }

    public int getType() {
        return CLASS_NODESET;
    }

    public Node getNode() {
        return m_node;
    }
}
