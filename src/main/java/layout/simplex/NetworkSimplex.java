/*
 * Computes integer ranks for the nodes of a directed graph with the network simplex method,
 * lowering the weighted stretch of edges (rank difference beyond each edge's minimum length).
 * rank() calls initialize(), which loads weights, lengths and start ranks, builds a spanning tree
 * of tight edges and computes its cut values. The main loop then repeats three steps:
 * pickEdgeToEnter chooses a tree edge with a negative cut value, findReplacementEdge chooses a
 * crossing non-tree edge of least slack, and exchangeEdges swaps them while updating cut values,
 * tree links, numbering and ranks. These steps share per-instance arrays indexed by node or edge
 * index, so initialize must run before any of the others. Cut values switch to paired high/low
 * ints when the summed weights overflow an int. The loop stops on the time limit, when no negative
 * cut value is found, or when the GraphScan reports done, and ranks are shifted to start at zero
 * before they are written to the sink.
 */
package layout.simplex;

import layout.graph.Edge;
import layout.graph.EdgeIterator;
import layout.graph.EdgeValueMap;
import layout.graph.Graph;
import layout.graph.IdSet;
import layout.graph.ListCursor;
import layout.graph.Node;
import layout.graph.RankSink;
import layout.util.queue.BucketQueue;
import java.util.ArrayList;

/**
 * Keeps all working state in fields, and initialize() reallocates every one of them on each rank
 * call; the public rank overloads are the only entry points.
 */
class NetworkSimplex {

    private Graph graph;
    /**
     * Weight per edge, read from the weight map, or 1 for every edge when no map is given.
     */
    private int[] edgeWeight;
    /**
     * Minimum rank difference from source to target per edge, 1 by default; the slack of an edge
     * is rank[target] - rank[source] - minLength.
     */
    private int[] minLength;
    /**
     * Current rank per node index; dfsRelabel shifts it in place and normalizeRanks moves it to
     * start at zero at the end.
     */
    private int[] rank;
    private Node root;
    /**
     * postOrder[v] is the number given when the DFS leaves v and lim[v] the number it holds on
     * entry, so the subtree of v is exactly the set of nodes whose postOrder lies in [lim[v],
     * postOrder[v]].
     */
    private int[] postOrder;
    private int[] lim;
    /**
     * Tree edge that joins each node to its parent; it is never set for the root.
     */
    private Edge[] parentEdge;
    /**
     * Tree depth per node, with the root at 0; dfsRelabel rewrites it.
     */
    private int[] depth;
    /**
     * Tree children of each node, held as edgeNodes cells whose target field gives the child's
     * index.
     */
    private EdgeList[] children;
    /**
     * Position in treeEdges where the next pickEdgeToEnter scan resumes; null means the scan
     * starts at the head.
     */
    private EdgeNode cursor;
    /**
     * True for each edge that is currently in the spanning tree; exchangeEdges keeps it in step
     * with treeEdges and the children lists.
     */
    private boolean[] inTree;
    /**
     * All current tree edges, linked through their edgeNodesAlt cells so that each edge can sit in
     * this list and in a children list at the same time.
     */
    private EdgeList treeEdges;
    /**
     * Cut value per tree edge, the low word when cutValueHi exists; only entries that belong to
     * current tree edges are ever read.
     */
    private int[] cutValue;
    // High words of the cut values; only allocated when the summed weights overflow an int.
    private int[] cutValueHi;
    private int nodeCount;
    private int edgeCount;
    /**
     * Per edge, set by findCommonAncestor and exchangeEdges: true when the edge points against the
     * walk around the cycle that the entering edge closes.
     */
    private boolean[] direction;
    /**
     * Its parity tells dfsRelabel whether a node is being entered (even) or left (odd); each
     * relabel adds two to every node it reaches, so all marks are even again between calls.
     */
    private int[] visitMark;
    /**
     * Shared int stack of length 2 * nodeCount: dfsRelabel pushes node indices, and
     * findReplacementEdge pushes one (edge, node) pair per tree edge plus the start pair.
     */
    private int[] stack;
    /**
     * Rank shift that each node inherits from its tree parent during dfsRelabel.
     */
    private int[] offset;
    private Edge[] edges;
    /**
     * Source and target node index per edge position, read by cost, dfsRelabel and
     * findReplacementEdge.
     */
    private int[] tailNode;
    private int[] headNode;
    /**
     * pathA receives the cycle path built by findCommonAncestor; pathB holds the v-side edges
     * until they are appended in reverse.
     */
    private ArrayList<Edge> pathA;
    private ArrayList<Edge> pathB;
    /**
     * Two link cells per edge: edgeNodes cells go into children lists and edgeNodesAlt cells go
     * into treeEdges.
     */
    private EdgeNode[] edgeNodes;
    private EdgeNode[] edgeNodesAlt;
    /**
     * Indices of each node's incident edges, in the order node.edges() yields them.
     */
    private int[][] nodeEdges;
    /**
     * Reused result holder for the pair arithmetic in exchangeEdges and for the running minimum in
     * pickEdgeToEnter.
     */
    private Pair scratch;
    /**
     * Every iterationBudget calls, pickEdgeToEnter does a full scan with no early stop; between
     * those scans it stops at the first improvement below bestCut.
     */
    private static int iterationBudget = 100;
    /**
     * bestCut is set to the chosen minimum times this factor, so a minimum of -50 becomes -35.
     */
    private static double decayFactor = 0.7;
    /**
     * Scales the nodeCount-based interval between clock reads in rank.
     */
    private static float scaleFactor = 30000.0f;
    private int budget = 0;
    /**
     * Threshold for stopping a scan early; pickEdgeToEnter sets it after each scan that finds an
     * edge.
     */
    private Pair bestCut;

    public int rank(Graph graph, RankSink sink, EdgeValueMap edgeWeights, EdgeValueMap edgeLengths) {
        return rank(graph, sink, edgeWeights, edgeLengths, null, null, false, Long.MAX_VALUE);
    }

    public int rank(Graph graph, RankSink sink, EdgeValueMap edgeWeights, EdgeValueMap edgeLengths, long timeLimit) {
        return rank(graph, sink, edgeWeights, edgeLengths, null, null, false, timeLimit);
    }

    public int rank(Graph graph, RankSink sink, EdgeValueMap edgeWeights, EdgeValueMap edgeLengths,
                    EdgeValueMap treeEdges, Node rootNode, boolean hasPreRank) {
        return rank(graph, sink, edgeWeights, edgeLengths, treeEdges, rootNode, hasPreRank, Long.MAX_VALUE);
    }

    public int rank(Graph graph, RankSink sink, EdgeValueMap edgeWeights, EdgeValueMap edgeLengths,
                    EdgeValueMap treeEdges, Node rootNode, boolean hasPreRank, long timeLimit) {
        // An empty graph gets no ranks and returns 0 levels.
        if (graph.nodeCount() < 1) return 0;
        // A single node needs no tree, so it gets rank 0 and the method returns one level.
        if (graph.nodeCount() == 1) { sink.setInt(graph.firstNode(), 0); return 1; }
        Edge entering;
        // startTime is taken before initialize, so tree building and cut-value computation count
        // against timeLimit.
        long startTime = System.currentTimeMillis();
        skipTimer(startTime);
        GraphScan scan = GraphScan.forGraph(graph);
        this.graph = graph;
        initialize(sink, edgeWeights, edgeLengths, hasPreRank, rootNode, treeEdges, timeLimit, startTime);
        int timeCheckInterval;
        // With no limit the clock is read once, on the first pass. A limit of 100 ms or less reads
        // it every second pass. Otherwise it is read every 1 + min(10000, 3000000 / nodeCount)
        // passes, for example 3001 for 1000 nodes and 10001 for 100 nodes.
        if (timeLimit == Long.MAX_VALUE) {
            timeCheckInterval = Integer.MAX_VALUE;
        } else if (timeLimit <= 100L) {
            timeCheckInterval = 1;
        } else {
            timeCheckInterval = 1 + Math.min(10000, (int)(100.0f * scaleFactor / nodeCount));
        }
        int timeChecker = 0;
        while (!scan.isDone()) {
            // timeChecker starts at 0, so the first pass always reads the clock.
            if (timeChecker-- < 1) {
                if (System.currentTimeMillis() - startTime >= timeLimit) break;
                timeChecker = timeCheckInterval;
            }
            // The chosen tree edge leaves the tree and findReplacementEdge picks the non-tree edge
            // that takes its place; a null result means the scan found no negative cut value,
            // which ends the loop.
            if ((entering = pickEdgeToEnter()) == null) break;
            exchangeEdges(entering, findReplacementEdge(entering));
        }
        // Ranks are shifted so the smallest is 0 before they are copied to the sink.
        int rankCount = normalizeRanks();
        ListCursor cursor = graph.nodes();
        while (cursor.ok()) {
            sink.setInt(cursor.node(), rank[cursor.node().index()]);
            cursor.next();
        }
        return rankCount;
    }

    /**
     * Adds the weights in int arithmetic and returns true as soon as the running sum turns
     * negative, which is when initialize allocates cutValueHi; for example, two weights of 2^30
     * sum to -2^31.
     */
    private boolean hasWeightOverflow() {
        int total = 0;
        for (int i = 0; i < edgeWeight.length; i++) {
            total += edgeWeight[i];
            if (total < 0) return true;
        }
        return false;
    }

    // Longest-path ranking over the nodes in topological order.
    private void initRanks() {
        Node node;
        ListCursor cursor = TopologicalOrder.compute(graph).cursor();
        while (cursor.ok()) {
            node = cursor.node();
            // Nodes come in topological order, so every predecessor has already raised this node's
            // bound before it is read. For example, a->b (length 1), b->c (length 2) and a->c
            // (length 1) give c = max(0 + 1, 1 + 2) = 3.
            int nodeRank = rank[node.index()];
            EdgeIterator iter = node.outEdges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                if (nodeRank + minLength[edge.index()] > rank[edge.target().index()])
                    rank[edge.target().index()] = nodeRank + minLength[edge.index()];
                iter.next();
            }
            cursor.next();
        }
    }

    /**
     * After FeasibleRanker has worked on rank, runs an iterative DFS from root that follows only
     * zero-slack edges to unvisited nodes and marks them inTree, so the marked edges form a tree
     * of tight edges containing root.
     */
    private void buildTightTree(long timeLimit) {
        new FeasibleRanker().computeRanks(graph, rank, minLength, timeLimit);
        ArrayList<Node> stack = new ArrayList<>();
        stack.add(root);
        boolean[] visited = new boolean[nodeCount];
        // Each node keeps its own incident-edge iterator, so when the DFS comes back to a node it
        // resumes after the last edge it tried instead of starting over.
        EdgeIterator[] iters = new EdgeIterator[nodeCount];
        ListCursor cursor = graph.nodes();
        while (cursor.ok()) {
            iters[cursor.node().index()] = cursor.node().edges();
            cursor.next();
        }
        while (!stack.isEmpty()) {
            Node current = stack.get(stack.size() - 1);
            visited[current.index()] = true;
            EdgeIterator iter = iters[current.index()];
            while (iter.ok()) {
                Edge edge = iter.edge();
                Node adjacent = edge.opposite(current);
                // A pushed node is on top of the stack at the next step and is marked visited
                // there, so no node is pushed twice.
                if (!visited[adjacent.index()] &&
                        rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()] == 0) {
                    inTree[edge.index()] = true;
                    stack.add(adjacent);
                    // Only one neighbour is pushed per step, which makes the walk go deep first;
                    // this node is examined again once that branch is done.
                    break;
                } else {
                    iter.next();
                }
            }
            // A node is popped only when its iterator is exhausted, that is, when nothing was
            // pushed above it.
            if (stack.get(stack.size() - 1) == current)
                stack.remove(stack.size() - 1);
        }
    }

    /**
     * Walks the inTree edges from root in the same way as buildTightTree and turns them into the
     * rooted structure: children lists, parentEdge and the treeEdges list.
     */
    private void growTightTree() {
        ArrayList<Node> stack = new ArrayList<>();
        stack.add(root);
        boolean[] visited = new boolean[nodeCount];
        EdgeIterator[] iters = new EdgeIterator[nodeCount];
        ListCursor cursor = graph.nodes();
        while (cursor.ok()) {
            iters[cursor.node().index()] = cursor.node().edges();
            cursor.next();
        }
        while (!stack.isEmpty()) {
            Node current = stack.get(stack.size() - 1);
            visited[current.index()] = true;
            EdgeIterator iter = iters[current.index()];
            while (iter.ok()) {
                Edge edge = iter.edge();
                Node adjacent = edge.opposite(current);
                if (!visited[adjacent.index()] && inTree[edge.index()]) {
                    // The edge goes into the children list through its edgeNodes cell and into
                    // treeEdges through its edgeNodesAlt cell, because an EdgeNode has one
                    // prev/next pair and can be in only one list.
                    EdgeNode node = edgeNodes[edge.index()];
                    node.target = adjacent.index();
                    children[current.index()].append(node);
                    parentEdge[adjacent.index()] = edge;
                    treeEdges.append(edgeNodesAlt[edge.index()]);
                    stack.add(adjacent);
                    break;
                } else {
                    iter.next();
                }
            }
            if (stack.get(stack.size() - 1) == current)
                stack.remove(stack.size() - 1);
        }
    }

    /**
     * Sums weight times stretch (rank difference minus minimum length) over the edges whose
     * difference reaches their length; for example, ranks 0 and 3 on an edge of length 1 and
     * weight 2 add (3 - 1) * 2 = 4.
     */
    private double cost() {
        double totalCost = 0.0;
        for (int idx = 0; idx < edgeCount; idx++) {
            int fromNode = tailNode[idx];
            double diff = rank[headNode[idx]] - rank[fromNode];
            if (diff >= minLength[idx]) {
                totalCost += (diff - minLength[idx]) * edgeWeight[idx];
            }
        }
        return totalCost;
    }

    private static void skipTimer(long startTime) {
    }

    /**
     * Numbers the whole tree from root, starting lim at 1 and depth at 0, then queues each node
     * under key nodeCount - depth so deeper nodes get smaller keys. For example, with 10 nodes a
     * depth-3 node has key 7 and the root key 10, so removeMin hands out child edges before the
     * parent edges that need their cut values.
     */
    private void computeCutValues() {
        relabelSubtree(root, null, 1, 0);
        BucketQueue queue = new BucketQueue(graph, nodeCount + 1);
        ListCursor cursor = graph.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            queue.insert(node, nodeCount - depth[node.index()]);
            cursor.next();
        }
        while (!queue.isEmpty()) {
            Node node = queue.removeMin();
            computeCutValue(node);
        }
        queue.dispose();
    }

    /**
     * Computes the cut value of the tree edge above node from the node's incident edges alone. It
     * starts from that edge's own weight, folds in each child tree edge's cut value minus or plus
     * its weight, and adds or subtracts each non-tree edge's weight by its orientation relative to
     * the parent edge.
     */
    private void computeCutValue(Node node) {
        Edge treeEdge;
        int cutValue, cutValueHi, edgeIndex;
        EdgeIterator iter;
        Pair scratch = new Pair();
        // The root has no parent edge and so no cut value.
        if (node == root) return;
        treeEdge = parentEdge[node.index()];
        cutValue = edgeWeight[treeEdge.index()];
        cutValueHi = 0;
        // Plain int path; the else branch does the same sums on (high, low) pairs when cutValueHi
        // exists.
        if (this.cutValueHi == null) {
            iter = node.edges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                edgeIndex = edge.index();
                if (inTree[edgeIndex]) {
                    if (edge != treeEdge) {
                        if (sameOrientation(edge, treeEdge)) cutValue += this.cutValue[edgeIndex] - edgeWeight[edgeIndex];
                        else cutValue += edgeWeight[edgeIndex] - this.cutValue[edgeIndex];
                    }
                } else if (sameOrientation(treeEdge, edge)) cutValue -= edgeWeight[edgeIndex];
                else cutValue += edgeWeight[edgeIndex];
                iter.next();
            }
        } else {
            iter = node.edges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                edgeIndex = edge.index();
                if (inTree[edgeIndex]) {
                    if (edge != treeEdge) {
                        if (sameOrientation(edge, treeEdge)) {
                            subtractPairs(this.cutValueHi[edgeIndex], this.cutValue[edgeIndex], 0, edgeWeight[edgeIndex], scratch);
                            addPairs(cutValueHi, cutValue, scratch.first, scratch.second, scratch);
                        } else {
                            subtractPairs(0, edgeWeight[edgeIndex], this.cutValueHi[edgeIndex], this.cutValue[edgeIndex], scratch);
                            addPairs(cutValueHi, cutValue, scratch.first, scratch.second, scratch);
                        }
                        cutValueHi = scratch.first;
                        cutValue = scratch.second;
                    }
                } else {
                    if (sameOrientation(edge, treeEdge))
                        subtractPairs(cutValueHi, cutValue, 0, edgeWeight[edgeIndex], scratch);
                    else
                        addPairs(cutValueHi, cutValue, 0, edgeWeight[edgeIndex], scratch);
                    cutValueHi = scratch.first;
                    cutValue = scratch.second;
                }
                iter.next();
            }
        }
        this.cutValue[treeEdge.index()] = cutValue;
        if (this.cutValueHi != null) this.cutValueHi[treeEdge.index()] = cutValueHi;
    }

    /**
     * True when the two edges form a directed path through a shared node, one entering it and the
     * other leaving it, such as a->b with b->c, in either argument order.
     */
    private boolean sameOrientation(Edge e1, Edge e2) {
        return e1.source() == e2.target() || e1.target() == e2.source();
    }

    /**
     * firstNumber is the first lim/postOrder number and firstDepth the depth given to node; exclude
     * is the node whose parent edge must end up tight.
     */
    private void relabelSubtree(Node node, Node exclude, int firstNumber, int firstDepth) {
        dfsRelabel(node, exclude, firstNumber, firstDepth);
    }

    // Iterative DFS over the tree below node: renumbers lim/postOrder/depth and shifts the ranks,
    // re-tightening the tree edge of the exclude node.
    private void dfsRelabel(Node node, Node exclude, int firstNumber, int firstDepth) {
        int stackPtr = 0;
        int excludeNode = exclude == null ? -1 : exclude.index();
        int rootNode = node.index();
        // The start node gets offset 0, so unless it is the exclude node its rank stays as it is.
        stack[0] = rootNode;
        offset[rootNode] = 0;
        int currentDepth = firstDepth;
        int number = firstNumber;
        while (stackPtr >= 0) {
            int current = stack[stackPtr];
            // Even mark means a first visit: set lim and depth, apply the rank shift and push all
            // children.
            if (visitMark[current] % 2 == 0) {
                int off = offset[current];
                visitMark[current]++;
                lim[current] = number;
                depth[current] = currentDepth;
                // The exclude node replaces its inherited shift with the one that makes its parent
                // edge tight: as the tail it moves to rank[head] - minLength, as the head to
                // rank[tail] + minLength. Its parent is visited before it, so the other endpoint's
                // rank is already final.
                if (current == excludeNode) {
                    int e = parentEdge[excludeNode].index();
                    int from = tailNode[e];
                    int to = headNode[e];
                    off = from == excludeNode ? -minLength[e] - rank[from] + rank[to] : minLength[e] + rank[from] - rank[to];
                }
                rank[current] += off;
                currentDepth++;
                EdgeNode n;
                for (n = children[current].head; n != null; n = n.next) {
                    // Children inherit the shift, so the whole subtree moves by the same amount
                    // and its own tree edges stay tight.
                    offset[n.target] = off;
                    stack[++stackPtr] = n.target;
                }
            } else {
                // Odd mark means the subtree is finished: take the next postOrder number and step
                // back up one depth.
                visitMark[current]++;
                postOrder[current] = number++;
                stackPtr--;
                currentDepth--;
            }
        }
    }

    /**
     * True when node lies outside the subtree that hangs below edge, i.e. on the same side as
     * root, which is never inside such a subtree.
     */
    private boolean isOutsideSubtree(Edge edge, Node node) {
        return !isOnTreePath(edge, node, root);
    }

    /**
     * True when node1 and node2 fall on opposite sides of the cut made by removing edge.
     */
    private boolean isOnTreePath(Edge edge, Node node1, Node node2) {
        return areNotNested(edge.target().index(), edge.source().index(), node1.index(), node2.index());
    }

    // True if exactly one of the nodes k and l lies in the subtree below the tree edge between i and j.
    private boolean areNotNested(int i, int j, int k, int l) {
        int upper;
        int lower;
        // The endpoint with the smaller postOrder is the child, and its [lim, postOrder] range is
        // the subtree cut off below the edge.
        if (postOrder[i] > postOrder[j]) {
            upper = postOrder[j];
            lower = lim[j];
        } else {
            upper = postOrder[i];
            lower = lim[i];
        }
        int kOrder = postOrder[k];
        int lOrder = postOrder[l];
        // Returns false when k and l are both inside that range or both outside it.
        if (lower <= kOrder && lower <= lOrder && upper >= kOrder && upper >= lOrder
                || (lower > kOrder || upper < kOrder) && (lower > lOrder || upper < lOrder)) {
            return false;
        }
        return true;
    }

    /**
     * Climbs parent edges from u and v until they meet and returns the meeting node. path receives
     * the tree path from u up to that node and then down to v; it is not cleared here, so callers
     * clear it first. dirMap marks each edge true when it points against that walk, such as a
     * u-side edge that runs from the parent down to u.
     */
    private Node findCommonAncestor(Node u, Node v, ArrayList<Edge> path, boolean[] dirMap) {
        int uId = u.index();
        int vId = v.index();
        pathB.clear();
        // The deeper node is first brought up to the other's depth, then both step up together.
        while (depth[uId] < depth[vId]) {
            Edge edge = parentEdge[vId];
            pathB.add(edge);
            dirMap[edge.index()] = edge.target() != v;
            v = edge.opposite(v);
            vId = v.index();
        }
        while (depth[uId] > depth[vId]) {
            Edge edge = parentEdge[uId];
            path.add(edge);
            dirMap[edge.index()] = edge.source() != u;
            u = edge.opposite(u);
            uId = u.index();
        }
        while (u != v) {
            Edge edge = parentEdge[uId];
            path.add(edge);
            dirMap[edge.index()] = edge.source() != u;
            u = edge.opposite(u);
            uId = u.index();
            edge = parentEdge[vId];
            pathB.add(edge);
            dirMap[edge.index()] = edge.target() != v;
            v = edge.opposite(v);
            vId = v.index();
        }
        // v-side edges were collected while climbing, so they are appended in reverse to run down
        // toward v.
        for (int idx = pathB.size() - 1; idx >= 0; idx--) {
            path.add(pathB.get(idx));
        }
        return u;
    }

    /**
     * Scans tree edges round-robin from cursor for the most negative cut value and returns that
     * edge, or null when none of the scanned values is negative.
     */
    private Edge pickEdgeToEnter() {
        Edge bestEdge = null;
        EdgeNode bestNode = null;
        boolean isFullScan = false;
        // budget counts calls down from iterationBudget; when it reaches 0, this call becomes a
        // full scan with no early stop.
        if (budget == 0) {
            budget = iterationBudget;
            isFullScan = true;
        }
        budget--;
        Pair minPair = scratch;
        minPair.first = minPair.second = 0;
        int[] valueLo = cutValue;
        int[] valueHi = cutValueHi;
        boolean isLoMode = valueHi == null;
        EdgeNode edgeNode = cursor;
        int count = 0;
        // nodeCount steps go once around treeEdges when the tree spans all nodes (nodeCount - 1
        // edges), wrapping from the end back to the head.
        while (count++ < nodeCount) {
            boolean improved;
            improved = false;
            if (edgeNode == null) edgeNode = treeEdges.head;
            int edgeId = edgeNode.index;
            if (isLoMode) {
                // minPair starts at 0, so only negative cut values can be chosen.
                if (valueLo[edgeId] < minPair.second) {
                    minPair.second = valueLo[edgeId];
                    improved = true;
                }
            } else {
                int loVal = valueLo[edgeId];
                int hiVal = valueHi[edgeId];
                // In pair mode a value is negative exactly when its high word is; the smallest
                // high word wins, and equal high words are ordered by the low word.
                if (hiVal < 0 && ((hiVal < minPair.first) || (hiVal <= minPair.first && loVal < minPair.second))) {
                    minPair.first = hiVal;
                    minPair.second = loVal;
                    improved = true;
                }
            }
            if (improved) {
                bestEdge = edgeNode.edge;
                bestNode = edgeNode;
                // Outside a full scan, the first improvement that falls below bestCut ends the
                // scan early.
                if (!isFullScan && compareCuts(minPair, bestCut, !isLoMode) < 0) break;
            }
            edgeNode = edgeNode.next;
        }
        if (bestEdge != null) {
            // bestCut becomes the chosen minimum scaled by decayFactor, so later scans accept a
            // value closer to zero; for example, a minimum of -50 sets it to -35.
            if (isLoMode) bestCut.second = (int)(minPair.second * decayFactor);
            else bestCut.first = (int)(minPair.first * decayFactor);
            // The next scan starts just after the chosen edge, so the edges take turns being
            // examined first.
            cursor = bestNode.next;
        } else {
            cursor = edgeNode;
        }
        return bestEdge;
    }

    // Searches the component cut off by the leaving tree edge for the crossing non-tree edge of minimum slack.
    private Edge findReplacementEdge(Edge edge) {
        int minSlack = Integer.MAX_VALUE;
        int bestEdge = -1;
        int sourceId = edge.source().index();
        int targetId = edge.target().index();
        int targetOrder = postOrder[targetId];
        int sourceOrder = postOrder[sourceId];
        // postOrder - lim is a node's subtree size minus one. For example, root range 1..10 gives
        // topDist 9 and a child subtree 3..5 gives span 2, so 3 nodes lie below the cut and 7
        // above it.
        int sourceSpan = sourceOrder - lim[sourceId];
        int targetSpan = targetOrder - lim[targetId];
        int rootNode = root.index();
        int topDist = postOrder[rootNode] - lim[rootNode];
        int sourceSideSize, targetSideSize, upper, lower;
        // upper and lower bound the [lim, postOrder] range of whichever endpoint is the child,
        // i.e. the cut-off subtree.
        if (sourceOrder > targetOrder) {
            sourceSideSize = topDist - targetSpan;
            targetSideSize = targetSpan + 1;
            upper = targetOrder;
            lower = lim[targetId];
        } else {
            sourceSideSize = sourceSpan + 1;
            targetSideSize = topDist - sourceSpan;
            upper = sourceOrder;
            lower = lim[sourceId];
        }
        // The search starts at the endpoint on the side with fewer nodes, or at the source on a
        // tie; crossing edges touch both sides, so either side finds them.
        int forwardStart = sourceSideSize > targetSideSize ? targetId : sourceId;
        int edgeIndex = edge.index();
        // Reuses the shared stack for (arrival edge, node) pairs, where -1 marks the start node as
        // having no arrival edge.
        stack[0] = -1;
        stack[1] = forwardStart;
        int stackTop = 1;
        while (stackTop >= 0) {
            int node = stack[stackTop--];
            int prev = stack[stackTop--];
            for (int j = nodeEdges[node].length - 1; j >= 0; j--) {
                int currEdge = nodeEdges[node][j];
                // Skipping the arrival edge stops the walk from turning back, and skipping the
                // leaving edge keeps it on one side; no visited set is needed because tree edges
                // form no cycle.
                if (currEdge == prev || currEdge == edgeIndex) continue;
                if (inTree[currEdge]) {
                    stack[++stackTop] = currEdge;
                    int neighbor;
                    if ((neighbor = tailNode[currEdge]) != node) stack[++stackTop] = neighbor;
                    else stack[++stackTop] = headNode[currEdge];
                } else {
                    int fromNode = tailNode[currEdge];
                    int toNode = headNode[currEdge];
                    int toOrder = postOrder[toNode];
                    int fromOrder = postOrder[fromNode];
                    // Accepts only non-tree edges that cross the cut from the leaving edge's head
                    // side to its tail side: from inside to outside when the head lies in the
                    // subtree, otherwise from outside to inside.
                    if ((lower > toOrder || upper < toOrder ||
                            (lower > fromOrder || upper < fromOrder) &&
                                    (lower > targetOrder || upper < targetOrder))
                            && (lower <= toOrder && upper >= toOrder ||
                            lower <= fromOrder && upper >= fromOrder &&
                                    lower <= targetOrder && upper >= targetOrder)) {
                        int slack = rank[toNode] - rank[fromNode] - minLength[currEdge];
                        if (slack < minSlack) {
                            minSlack = slack;
                            bestEdge = currEdge;
                            // A slack of 0 is taken as final, and the whole search stops at once.
                            if (minSlack == 0) { stackTop = -1; break; }
                        }
                    }
                }
            }
        }
        return edges[bestEdge];
    }

    /**
     * Puts edge2 into the tree in place of edge1. The tree path between edge2's ends, together
     * with edge2, closes a cycle through edge1. Cut values on that path shift by edge1's cut
     * value, parent links between edge2 and edge1 are reversed, and the subtree under the common
     * ancestor is renumbered with its moved part re-ranked so that edge2 becomes tight.
     */
    private void exchangeEdges(Edge edge1, Edge edge2) {
        pathA.clear();
        int idx1 = edge1.index();
        int idx2 = edge2.index();
        Node fromNode = edge2.source();
        Node toNode = edge2.target();
        Node commonNode;
        Node midNode;
        // The walk starts at whichever end of edge2 lies in the subtree cut off by edge1, so the
        // path climbs to edge1 first; direction[idx2] records edge2's orientation against that
        // walk.
        if (isOutsideSubtree(edge1, toNode)) {
            midNode = fromNode;
            direction[idx2] = true;
            commonNode = findCommonAncestor(fromNode, toNode, pathA, direction);
        } else {
            midNode = toNode;
            direction[idx2] = false;
            commonNode = findCommonAncestor(toNode, fromNode, pathA, direction);
        }
        Edge edge = edge2;
        int traceFlag = 1;
        int cutVal1 = cutValue[idx1];
        int cutValHi1 = cutValueHi == null ? 0 : cutValueHi[idx1];
        boolean dirFlag = this.direction[idx1];
        int targetId = midNode.index();
        Pair temp = scratch;
        temp.first = temp.second = 0;
        if (cutValueHi == null) {
            for (int i = 0; i < pathA.size(); i++) {
                Edge tmpEdge = pathA.get(i);
                int edgeIdx = tmpEdge.index();
                // Path edges that point the same way as edge1 around the cycle lose edge1's cut
                // value, and the others gain it.
                if (this.direction[edgeIdx] == dirFlag) cutValue[edgeIdx] -= cutVal1;
                else cutValue[edgeIdx] += cutVal1;
                // Until edge1 is reached, each step hangs the previous node under the edge walked
                // just before (edge2 at first) and reverses the child link; edge1 itself is only
                // unlinked from its old parent.
                if (traceFlag != 0) {
                    parentEdge[targetId] = edge;
                    int prevId = targetId;
                    midNode = tmpEdge.opposite(midNode);
                    targetId = midNode.index();
                    EdgeNode edgeNode = edgeNodes[edgeIdx];
                    children[targetId].remove(edgeNode);
                    if (tmpEdge != edge1) {
                        children[prevId].append(edgeNode);
                        edgeNode.target = targetId;
                        edge = tmpEdge;
                    } else traceFlag = 0;
                }
            }
        }
        else {
            for (int i = 0; i < pathA.size(); i++) {
                Edge tmpEdge = pathA.get(i);
                int edgeIdx = tmpEdge.index();
                if (this.direction[edgeIdx] == dirFlag) subtractPairs(cutValueHi[edgeIdx], cutValue[edgeIdx], cutValHi1, cutVal1, temp);
                else addPairs(cutValueHi[edgeIdx], cutValue[edgeIdx], cutValHi1, cutVal1, temp);
                cutValueHi[edgeIdx] = temp.first;
                cutValue[edgeIdx] = temp.second;
                if (traceFlag != 0) {
                    parentEdge[targetId] = edge;
                    int prevId = targetId;
                    midNode = tmpEdge.opposite(midNode);
                    targetId = midNode.index();
                    EdgeNode edgeNode = edgeNodes[edgeIdx];
                    children[targetId].remove(edgeNode);
                    if (tmpEdge != edge1) {
                        children[prevId].append(edgeNode);
                        edgeNode.target = targetId;
                        edge = tmpEdge;
                    } else traceFlag = 0;
                }
            }
        }
        if (cutValueHi == null) {
            // edge2 takes edge1's cut value, negated when both point the same way around the
            // cycle.
            cutValue[idx2] = direction[idx1] == this.direction[idx2] ? -cutVal1 : cutVal1;
        } else {
            if (direction[idx1] == this.direction[idx2]) {
                negatePair(cutValHi1, cutVal1, temp);
                cutValueHi[idx2] = temp.first;
                cutValue[idx2] = temp.second;
            } else {
                cutValueHi[idx2] = cutValHi1;
                cutValue[idx2] = cutVal1;
            }
        }
        inTree[idx1] = false;
        inTree[idx2] = true;
        treeEdges.remove(edgeNodesAlt[idx1]);
        treeEdges.append(edgeNodesAlt[idx2]);
        int lowestId = commonNode.index();
        EdgeNode currEdge = edgeNodes[idx2];
        // Whichever end of edge2 is outside the cut-off subtree becomes the parent.
        if (isOutsideSubtree(edge1, fromNode)) {
            currEdge.target = toNode.index();
            children[fromNode.index()].append(currEdge);
            // Renumbering starts from the common ancestor's own lim and depth, and its subtree
            // keeps the same nodes, so numbers outside it stay valid. The other end of edge2 is
            // the exclude node, whose rank is reset to make edge2 tight, with its new subtree
            // shifted by the same amount.
            relabelSubtree(commonNode, toNode, lim[lowestId], depth[lowestId]);
        } else {
            currEdge.target = fromNode.index();
            children[toNode.index()].append(currEdge);
            relabelSubtree(commonNode, fromNode, lim[lowestId], depth[lowestId]);
        }
    }

    /**
     * Shifts all ranks so the smallest is 0 and returns the number of levels, max - min + 1; for
     * example, ranks -2..3 become 0..5 and 6 is returned.
     */
    private int normalizeRanks() {
        int minRank = Integer.MAX_VALUE;
        int maxRank = -2147483647;
        for (int i = 0; i < rank.length; i++) {
            int temp = rank[i];
            if (temp < minRank) minRank = temp;
            if (temp > maxRank) maxRank = temp;
        }
        if (minRank != 0) {
            for (int i = 0; i < rank.length; i++) {
                rank[i] -= minRank;
            }
            maxRank -= minRank;
        }
        return maxRank + 1;
    }

    /**
     * Walks the tree from root through the children lists and prints a line for each broken rule:
     * a wrong parent link, a missing inTree mark, a revisited node, nonzero slack on a tree edge,
     * negative slack on any edge, or a node not reached. It then prints whether all rules held.
     */
    private void checkConsistency() {
        IdSet stack = new IdSet();
        stack.add(root);
        boolean isValid = true;
        boolean[] visited = new boolean[nodeCount];
        while (!stack.isEmpty()) {
            Node node = stack.popNode();
            visited[node.index()] = true;
            EdgeNode edgeNode = children[node.index()].head;
            while (edgeNode != null) {
                Edge edge = edges[edgeNode.index];
                stack.pushNode(edge.opposite(node));
                if (parentEdge[edge.opposite(node).index()] != edge) { isValid = false; System.out.println("Parent inconsistent"); }
                if (!inTree[edgeNode.index]) { isValid = false; System.out.println("treeEdge mark inconsistent"); }
                if (visited[edge.opposite(node).index()]) { isValid = false; System.out.println("Loop !"); }
                if (rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()] != 0) { isValid = false; System.out.println("Slack int Tree != 0"); }
                edgeNode = edgeNode.next;
            }
        }
        EdgeIterator iter = graph.edges();
        while (iter.ok()) {
            Edge edge = iter.edge();
            int diff = rank[edge.target().index()] - rank[edge.source().index()] - minLength[edge.index()];
            if (diff < 0) {
                isValid = false;
                System.out.println("Slack < 0");
            }
            iter.next();
        }
        for (int i = 0; i < nodeCount; i++) {
            if (!visited[i]) { isValid = false; System.out.println("Node not visited !"); }
        }
        System.out.println("Conistent:" + isValid);
    }

    // Two's-complement arithmetic on values split into a high and a low int.
    private static void addPairs(int hi1, int lo1, int hi2, int lo2, Pair result) {
        int loSum = lo1 + lo2;
        // The carry out of the unsigned low sum is the top bit of (lo1 & lo2) | ((lo1 | lo2) &
        // ~sum); for example, (0, -1) + (0, 1) gives low 0 with carry 1, so (1, 0), i.e. 2^32.
        result.first = hi1 + hi2 + (((lo1 & lo2 | (lo1 | lo2) & ~loSum) >>> 31));
        result.second = loSum;
    }

    /**
     * Subtracts (hi2, lo2) from (hi1, lo1); the borrow is the top bit of (~lo1 & lo2) | (~(lo1 ^
     * lo2) & diff). For example, (1, 0) - (0, 1) borrows 1 and gives (0, -1), i.e. 2^32 - 1.
     */
    private static void subtractPairs(int hi1, int lo1, int hi2, int lo2, Pair result) {
        int loDiff = lo1 - lo2;
        int borrow = ((~lo1 & lo2) | (~(lo1 ^ lo2) & loDiff)) >>> 31;
        result.first = hi1 - hi2 - borrow;
        result.second = loDiff;
    }

    /**
     * Negates the low word and carries into ~hi only when the low word is 0; for example, (1, 0)
     * becomes (-1, 0) and (0, 1) becomes (-1, -1).
     */
    private static void negatePair(int hi, int lo, Pair result) {
        int negLo = ~lo + 1;
        int carry = (((~lo & ~negLo)) >>> 31);
        result.first = ~hi + carry;
        result.second = negLo;
    }

    /**
     * Orders two cut values by the low word alone in int mode; otherwise by the high word and then
     * the low word, both compared as signed ints.
     */
    private static int compareCuts(Pair a, Pair b, boolean isHiMode) {
        if (!isHiMode) {
            if (a.second < b.second) return -1;
            if (a.second > b.second) return 1;
            return 0;
        }
        if (a.first < b.first) return -1;
        if (a.first > b.first) return 1;
        if (a.second < b.second) return -1;
        if (a.second > b.second) return 1;
        return 0;
    }

    /**
     * Fills the working arrays in a fixed order: weights and lengths first (default 1), then start
     * ranks, then the spanning tree and the structures built from it, and cut values last because
     * they need the tree numbering.
     */
    private void initialize(RankSink sink, EdgeValueMap edgeWeights, EdgeValueMap edgeLengths, boolean hasPreRank, Node rootNode, EdgeValueMap treeEdges, long timeLimit, long startTime) {
        nodeCount = graph.nodeCount();
        edgeCount = graph.edgeCount();
        edgeWeight = new int[edgeCount];
        if (edgeWeights != null) {
            EdgeIterator iter = graph.edges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                edgeWeight[edge.index()] = edgeWeights.getInt(edge);
                iter.next();
            }
        } else {
            for (int i = 0; i < edgeWeight.length; i++) {
                edgeWeight[i] = 1;
            }
        }
        minLength = new int[edgeCount];
        if (edgeLengths != null) {
            EdgeIterator iter = graph.edges();
            while (iter.ok()) {
                Edge edge = iter.edge();
                minLength[edge.index()] = edgeLengths.getInt(edge);
                iter.next();
            }
        } else {
            for (int i = 0; i < edgeWeight.length; i++) {
                minLength[i] = 1;
            }
        }
        rank = new int[nodeCount];
        // With hasPreRank the start ranks come from the sink; otherwise initRanks computes them by
        // longest path.
        if (hasPreRank) {
            ListCursor col = graph.nodes();
            while (col.ok()) {
                Node node = col.node();
                rank[node.index()] = sink.getInt(node);
                col.next();
            }
        }
        else
            initRanks();

        postOrder = new int[nodeCount];
        lim = new int[nodeCount];
        depth = new int[nodeCount];
        parentEdge = new Edge[nodeCount];
        cutValue = new int[edgeCount];
        // Pair arithmetic is used only when the weight sum overflows; otherwise cutValueHi stays
        // null and every cut-value step uses plain ints.
        cutValueHi = hasWeightOverflow() ? new int[edgeCount] : null;
        this.treeEdges = new EdgeList();
        // Without a given root, the first node in graph order becomes the root.
        if (rootNode == null) this.root = graph.nodes().node();
        else root = rootNode;
        edgeNodes = new EdgeNode[edgeCount];
        edgeNodesAlt = new EdgeNode[edgeCount];
        EdgeIterator iter = graph.edges();
        while (iter.ok()) {
            Edge edge = iter.edge();
            int index = edge.index();
            edgeNodes[index] = new EdgeNode(index, edge);
            edgeNodesAlt[index] = new EdgeNode(index, edge);
            iter.next();
        }
        children = new EdgeList[nodeCount];
        for (int i = 0; i < children.length; i++) {
            children[i] = new EdgeList();
        }
        inTree = new boolean[edgeCount];
        // Given tree marks are used as they are; otherwise buildTightTree searches tight edges
        // from root.
        if (treeEdges != null) {
            EdgeIterator edgeIter = graph.edges();
            while (edgeIter.ok()) {
                Edge edge = edgeIter.edge();
                if (treeEdges.getBool(edge)) inTree[edge.index()] = true;
                edgeIter.next();
            }
        }
        else buildTightTree(timeLimit);

        growTightTree();
        cursor = this.treeEdges.head;
        direction = new boolean[edgeCount];
        visitMark = new int[nodeCount];
        offset = new int[nodeCount];
        tailNode = new int[edgeCount];
        headNode = new int[edgeCount];
        edges = graph.edgeArray();
        for (int i = 0; i < edgeCount; i++) {
            Edge edge = edges[i];
            tailNode[i] = edge.source().index();
            headNode[i] = edge.target().index();
        }
        pathA = new ArrayList<>(nodeCount);
        pathB = new ArrayList<>(nodeCount);
        // Sized for findReplacementEdge's pairs, which is also enough for dfsRelabel's node
        // pushes.
        stack = new int[2 * nodeCount];
        nodeEdges = new int[nodeCount][];
        ListCursor col = graph.nodes();
        while (col.ok()) {
            Node node = col.node();
            int index = node.index();
            nodeEdges[index] = new int[node.degree()];
            int pos = 0;
            EdgeIterator edgeIter = node.edges();
            while (edgeIter.ok()) {
                Edge edge = edgeIter.edge();
                nodeEdges[index][pos++] = edge.index();
                edgeIter.next();
            }
            col.next();
        }
        scratch = new Pair();
        bestCut = new Pair();
        // With budget at 0, the first pickEdgeToEnter call is a full scan.
        budget = 0;
        // Cut values are computed only while time remains; otherwise they stay 0, and because
        // pickEdgeToEnter accepts only negative values, no exchange takes place.
        if (timeLimit - System.currentTimeMillis() + startTime > 0L)
            computeCutValues();
    }

    // A value split into high (first) and low (second) words.
    private static final class Pair {

        int first;
        int second;
    }

    /**
     * Link cell for one edge: index and edge identify it, prev and next place it in one EdgeList,
     * and target holds the child node index while it sits in a children list.
     */
    static final class EdgeNode {

        EdgeNode prev;
        EdgeNode next;
        final int index;
        int target;
        final Edge edge;

        EdgeNode(int index, Edge edge) {
            this.index = index;
            this.edge = edge;
        }
    }

    /**
     * Doubly linked list built from the cells' own links, with constant-time append and removal.
     */
    static final class EdgeList {

        public EdgeNode head;
        public EdgeNode tail;

        /**
         * The node's old links are cleared first, so a cell taken from another list, or left over
         * after clear, can be appended.
         */
        public void append(EdgeNode n) {
            n.prev = null;
            n.next = null;
            if (tail == null) {
                tail = n;
                head = n;
            } else {
                tail.next = n;
                n.prev = tail;
                tail = n;
            }
        }

        /**
         * n must be in this list; its own prev and next are left as they were.
         */
        public void remove(EdgeNode n) {
            if (n != head) n.prev.next = n.next;
            else head = n.next;

            if (n != tail) n.next.prev = n.prev;
            else tail = n.prev;
        }

        /**
         * Drops the whole chain at once without touching the cells' links; append resets them
         * when a cell is reused.
         */
        public void clear() {
            tail = null;
            head = null;
        }
    }

}
