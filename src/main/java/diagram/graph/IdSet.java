/*
 * A set of nodes, kept in the order they were added.
 */
package diagram.graph;

import java.util.LinkedHashSet;

/**
 * Nodes compare by identity, so the set holds each node once.
 */
public class IdSet extends LinkedHashSet<Node> {

    public IdSet() {
    }

    /**
     * A set holding just the given node.
     */
    public IdSet(Node node) {
        add(node);
    }

    /**
     * A cursor over the nodes in insertion order.
     */
    public ListCursor nodes() {
        return new ListCursor(this);
    }
}
