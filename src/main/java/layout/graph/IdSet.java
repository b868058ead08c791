/*
 * A stack of nodes for depth-first walks: add and pushNode put a node on top, popNode takes the
 * top one off.
 */
package layout.graph;

import java.util.ArrayDeque;

/**
 * The last node put on is the first one taken off.
 */
public class IdSet {

    private final ArrayDeque<Node> nodes = new ArrayDeque<>();

    public void add(Node node) {
        nodes.push(node);
    }

    public void pushNode(Node node) {
        nodes.push(node);
    }

    public Node popNode() {
        return nodes.pop();
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }
}
