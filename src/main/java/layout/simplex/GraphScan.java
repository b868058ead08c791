/*
 * The stop signal that the ranking loop in NetworkSimplex reads before each pass. Nothing in the
 * ranking asks it to stop, so a scan of a graph never reports done and the loop ends on its own
 * conditions (time limit or no negative cut value).
 */
package layout.simplex;

import layout.graph.Graph;

/**
 * One scan per rank call, made by forGraph.
 */
final class GraphScan {

    private GraphScan() {
    }

    static GraphScan forGraph(Graph graph) {
        return new GraphScan();
    }

    /**
     * Always false: no caller ends the scan.
     */
    boolean isDone() {
        return false;
    }
}
