/*
 * Example: builds a small weighted graph in code, ranks it with NetworkSimplex and prints each
 * node's rank and the number of levels. Run with
 * mvn -B -q compile && java -cp target/classes layout.simplex.RankExample
 */
package layout.simplex;

import layout.graph.Edge;
import layout.graph.EdgeValueMap;
import layout.graph.Graph;
import layout.graph.Node;
import layout.graph.RankSink;

/**
 * Each row of the edge table is source, target, weight and minimum length.
 */
public class RankExample {

    public static void main(String[] args) {
        Graph graph = new Graph();
        String[] names = {"a", "b", "c", "d", "e"};
        Node[] nodes = new Node[names.length];
        for (int i = 0; i < names.length; i++) {
            nodes[i] = graph.createNode();
        }
        EdgeValueMap weights = new EdgeValueMap();
        EdgeValueMap lengths = new EdgeValueMap();
        int[][] edges = {{0, 1, 1, 1}, {0, 2, 1, 2}, {1, 3, 5, 1}, {2, 4, 1, 1}, {3, 4, 1, 1}, {0, 4, 1, 1}};
        for (int[] e : edges) {
            Edge edge = graph.createEdge(nodes[e[0]], nodes[e[1]]);
            weights.setInt(edge, e[2]);
            lengths.setInt(edge, e[3]);
        }
        RankSink sink = new RankSink();
        int levels = new NetworkSimplex().rank(graph, sink, weights, lengths);
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i] + ": rank " + sink.getInt(nodes[i]));
        }
        System.out.println("levels: " + levels);
    }
}
