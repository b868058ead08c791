/*
 * A directed graph whose nodes and edges are numbered 0..n-1 in the order they are created. The
 * ranking code reads it through cursors and iterators, and uses the numbers to index its arrays.
 */
package layout.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its nodes and edges in creation order; nodes and edges are only ever added.
 */
public class Graph {

    private final List<Node> nodeList = new ArrayList<>();
    private final List<Edge> edgeList = new ArrayList<>();

    /**
     * Adds a node whose index is the current node count.
     */
    public Node createNode() {
        Node node = new Node(nodeList.size());
        nodeList.add(node);
        return node;
    }

    /**
     * Adds an edge from source to target whose index is the current edge count.
     */
    public Edge createEdge(Node source, Node target) {
        Edge edge = new Edge(edgeList.size(), source, target);
        edgeList.add(edge);
        source.outList.add(edge);
        target.inList.add(edge);
        return edge;
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public int edgeCount() {
        return edgeList.size();
    }

    /**
     * The first node created, or null in an empty graph.
     */
    public Node firstNode() {
        return nodeList.isEmpty() ? null : nodeList.get(0);
    }

    public ListCursor nodes() {
        return new ListCursor(nodeList);
    }

    public EdgeIterator edges() {
        return new EdgeIterator(edgeList);
    }

    /**
     * A new array of all edges, each at the position of its own index.
     */
    public Edge[] edgeArray() {
        return edgeList.toArray(new Edge[0]);
    }
}
