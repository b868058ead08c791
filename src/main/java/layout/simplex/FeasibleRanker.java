/*
 * Turns feasible ranks (no edge shorter than its minimum length, such as longest-path ranks) into
 * ranks whose tight edges (zero slack) connect every node of a connected graph, the start that
 * NetworkSimplex.buildTightTree needs. It grows a tree of tight edges from the first node; while
 * nodes are left outside, it takes the edge of least slack between the tree and the rest and
 * shifts every tree node by that slack, which makes the edge tight and leaves no slack negative.
 */
package layout.simplex;

import layout.graph.Edge;
import layout.graph.EdgeIterator;
import layout.graph.Graph;
import layout.graph.Node;
import java.util.ArrayList;

/**
 * Works in place on the rank array that NetworkSimplex owns, indexed by node index.
 */
class FeasibleRanker {

    private int[] rank;
    private int[] minLength;
    private boolean[] inTree;
    private int treeSize;

    /**
     * Shifts rank until the tight edges connect all nodes. When timeLimit milliseconds pass first,
     * it stops with the ranks shifted so far, which are still feasible.
     */
    public void computeRanks(Graph graph, int[] rank, int[] minLength, long timeLimit) {
        long startTime = System.currentTimeMillis();
        this.rank = rank;
        this.minLength = minLength;
        inTree = new boolean[graph.nodeCount()];
        treeSize = 0;
        Edge[] edges = graph.edgeArray();
        addTight(graph.firstNode());
        while (treeSize < graph.nodeCount()) {
            if (System.currentTimeMillis() - startTime >= timeLimit) return;
            Edge best = null;
            int bestSlack = Integer.MAX_VALUE;
            for (Edge edge : edges) {
                if (inTree[edge.source().index()] != inTree[edge.target().index()] && slack(edge) < bestSlack) {
                    bestSlack = slack(edge);
                    best = edge;
                }
            }
            // No edge leaves the tree: the graph is not connected.
            if (best == null) return;
            // Moving the tree toward the outside end closes the gap: up when the tree holds the
            // source, down when it holds the target.
            int delta = inTree[best.source().index()] ? bestSlack : -bestSlack;
            for (int i = 0; i < rank.length; i++) {
                if (inTree[i]) rank[i] += delta;
            }
            addTight(inTree[best.source().index()] ? best.target() : best.source());
        }
    }

    private int slack(Edge edge) {
        return rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()];
    }

    // Adds node and every node it reaches over tight edges to the tree.
    private void addTight(Node node) {
        ArrayList<Node> stack = new ArrayList<>();
        inTree[node.index()] = true;
        treeSize++;
        stack.add(node);
        while (!stack.isEmpty()) {
            Node current = stack.remove(stack.size() - 1);
            EdgeIterator iter = current.edges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                Node other = edge.opposite(current);
                if (!inTree[other.index()] && slack(edge) == 0) {
                    inTree[other.index()] = true;
                    treeSize++;
                    stack.add(other);
                }
                iter.next();
            }
        }
    }
}
