/*
 * Tests the ranking jobs of NetworkSimplex through its rank overloads, as RankExample calls them:
 * optimal ranks checked against a brute-force search on small random graphs (with small weights
 * and with weights whose sum overflows an int), feasibility under a time limit, the warm start
 * from given ranks and tree edges, and the empty and single-node graphs.
 */
package layout.simplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import layout.graph.Edge;
import layout.graph.EdgeValueMap;
import layout.graph.Graph;
import layout.graph.Node;
import layout.graph.RankSink;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class NetworkSimplexTest {

    private Graph graph;
    private Node[] nodes;
    private Edge[] edges;
    private int[] weight;
    private int[] length;

    /**
     * A connected acyclic graph on n nodes: each node after the first gets an edge to or from an
     * earlier one, plus extra edges; directions follow a shuffled order so node index order is
     * not topological.
     */
    private void randomGraph(Random random, int n, int extra, int maxWeight) {
        graph = new Graph();
        nodes = new Node[n];
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = graph.createNode();
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        int m = n - 1 + extra;
        edges = new Edge[m];
        weight = new int[m];
        length = new int[m];
        for (int k = 0; k < m; k++) {
            int b = k < n - 1 ? k + 1 : 1 + random.nextInt(n - 1);
            int a = random.nextInt(b);
            edges[k] = graph.createEdge(nodes[order[a]], nodes[order[b]]);
            weight[k] = 1 + random.nextInt(maxWeight);
            length[k] = random.nextInt(3);
        }
    }

    private EdgeValueMap map(int[] values) {
        EdgeValueMap map = new EdgeValueMap();
        for (int k = 0; k < edges.length; k++) map.setInt(edges[k], values[k]);
        return map;
    }

    // Asserts every edge keeps its length, the smallest rank is 0 and levels is max + 1; returns the cost.
    private long checkFeasible(RankSink sink, int levels) {
        long cost = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Node node : nodes) {
            min = Math.min(min, sink.getInt(node));
            max = Math.max(max, sink.getInt(node));
        }
        for (int k = 0; k < edges.length; k++) {
            int diff = sink.getInt(edges[k].target()) - sink.getInt(edges[k].source());
            assertTrue(diff >= length[k], "edge " + k + " too short");
            cost += (long) (diff - length[k]) * weight[k];
        }
        assertEquals(0, min);
        assertEquals(max + 1, levels);
        return cost;
    }

    private long bruteForce(int[] ranks, int i, int span) {
        if (i == ranks.length) {
            long cost = 0;
            for (int k = 0; k < edges.length; k++) {
                int diff = ranks[edges[k].target().index()] - ranks[edges[k].source().index()];
                if (diff < length[k]) return Long.MAX_VALUE;
                cost += (long) (diff - length[k]) * weight[k];
            }
            return cost;
        }
        long best = Long.MAX_VALUE;
        // Node 0 stays at rank 0, as the cost does not change when all ranks shift.
        for (int r = i == 0 ? 0 : -span; r <= (i == 0 ? 0 : span); r++) {
            ranks[i] = r;
            best = Math.min(best, bruteForce(ranks, i + 1, span));
        }
        return best;
    }

    private void checkOptimal(int maxWeight, boolean defaults) {
        Random random = new Random(7);
        for (int round = 0; round < 40; round++) {
            randomGraph(random, 5 + random.nextInt(2), 1 + random.nextInt(4), maxWeight);
            if (defaults) {
                Arrays.fill(weight, 1);
                Arrays.fill(length, 1);
            }
            int span = 0;
            for (int l : length) span += l;
            long best = bruteForce(new int[nodes.length], 0, span);
            RankSink sink = new RankSink();
            int levels = defaults ? new NetworkSimplex().rank(graph, sink, null, null)
                    : new NetworkSimplex().rank(graph, sink, map(weight), map(length));
            assertEquals(best, checkFeasible(sink, levels), "round " + round);
        }
    }

    @Test
    void ranksAreOptimal() {
        checkOptimal(6, false);
    }

    @Test
    void nullMapsMeanOnePerEdge() {
        checkOptimal(1, true);
    }

    @Test
    void weightsWhoseSumOverflowsStillGiveOptimum() {
        checkOptimal(1 << 29, false);
        // Two edges of 2^30 into x: the cut value of the tree edge 3->x is 2^31, past an int.
        graph = new Graph();
        nodes = new Node[] {graph.createNode(), graph.createNode(), graph.createNode(), graph.createNode(), graph.createNode()};
        edges = new Edge[] {graph.createEdge(nodes[0], nodes[1]), graph.createEdge(nodes[1], nodes[2]),
            graph.createEdge(nodes[2], nodes[3]), graph.createEdge(nodes[1], nodes[4]), graph.createEdge(nodes[3], nodes[4])};
        weight = new int[] {1, 1, 1, 1 << 30, 1 << 30};
        length = new int[] {1, 1, 1, 1, 1};
        RankSink sink = new RankSink();
        int levels = new NetworkSimplex().rank(graph, sink, map(weight), map(length));
        assertEquals(2L << 30, checkFeasible(sink, levels));
        assertEquals(4, sink.getInt(nodes[4]));
    }

    @Test
    void timeLimitStillGivesFeasibleRanks() {
        Random random = new Random(3);
        for (long limit : new long[] {0L, 1L, 150L}) {
            randomGraph(random, 400, 800, 9);
            RankSink sink = new RankSink();
            checkFeasible(sink, new NetworkSimplex().rank(graph, sink, map(weight), map(length), limit));
        }
    }

    @Test
    void warmStartFromRanksAndTreeEdges() {
        // a->b (length 2), b->d, a->c (weight 3), c->d; the start puts c at 2, where a->c is slack.
        graph = new Graph();
        nodes = new Node[] {graph.createNode(), graph.createNode(), graph.createNode(), graph.createNode()};
        edges = new Edge[] {graph.createEdge(nodes[0], nodes[1]), graph.createEdge(nodes[1], nodes[3]),
            graph.createEdge(nodes[0], nodes[2]), graph.createEdge(nodes[2], nodes[3])};
        weight = new int[] {1, 1, 3, 1};
        length = new int[] {2, 1, 1, 1};
        int[] start = {10, 12, 12, 13};
        EdgeValueMap tree = new EdgeValueMap();
        tree.setBool(edges[0], true);
        tree.setBool(edges[1], true);
        tree.setBool(edges[3], true);
        for (EdgeValueMap treeEdges : new EdgeValueMap[] {tree, null}) {
            RankSink sink = new RankSink();
            for (int i = 0; i < nodes.length; i++) sink.setInt(nodes[i], start[i]);
            int levels = new NetworkSimplex().rank(graph, sink, map(weight), map(length), treeEdges, nodes[1], true);
            assertEquals(1, checkFeasible(sink, levels));
            assertEquals(1, sink.getInt(nodes[2]));
        }
    }

    @Test
    void emptyAndSingleNodeGraphs() {
        Graph empty = new Graph();
        assertEquals(0, new NetworkSimplex().rank(empty, new RankSink(), null, null));
        graph = new Graph();
        nodes = new Node[] {graph.createNode()};
        edges = new Edge[0];
        RankSink sink = new RankSink();
        sink.setInt(nodes[0], 5);
        assertEquals(1, new NetworkSimplex().rank(graph, sink, null, null));
        assertEquals(0, sink.getInt(nodes[0]));
    }
}
