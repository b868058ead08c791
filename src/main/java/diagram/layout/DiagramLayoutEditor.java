/*
 * Changes the column and row slot structure of a layout node, then moves the diagram's nodes and
 * edge bend points so the drawing follows the new geometry. Each public operation finds the owning
 * layout node and its sheet. Without a sheet it changes the slots directly. Otherwise it opens a
 * sheet edit, backs up the node, resolves a proxy shape to its delegate, maps the slots onto that
 * shape by index path, and calls the matching private Inner method. Inner methods unlock the node,
 * record bounds, change the slots, then collect content in rectangles built from old and new
 * bounds and move it through shiftSegments. Row methods mirror the column methods on the vertical
 * axis.
 */
package diagram.layout;

import diagram.geom.Margins;
import diagram.graph.AdjacencyMap;
import diagram.graph.Edge;
import diagram.graph.EdgeIterator;
import diagram.graph.IdSet;
import diagram.graph.ListCursor;
import diagram.graph.Node;
import diagram.view.EdgeList;
import diagram.view.Hit;
import diagram.view.Locator;
import diagram.view.Point;
import diagram.view.PointIterator;
import diagram.view.PointList;
import diagram.view.ProxyShape;
import diagram.view.Shape;
import diagram.view.Sheet;
import diagram.view.hierarchy.Graph;
import diagram.view.hierarchy.LockState;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Its only own state is the auto-layout flag; all geometry is read from and written to the layout
 * nodes, slots and sheets passed in.
 */
public class DiagramLayoutEditor {

    /**
     * When true, collectWithinAll takes every bend point inside a region from every edge of the
     * sheet; when false, only bend points of edges whose source and target were both collected.
     */
    private boolean autoLayout = true;

    // === Helpers ===

    private Sheet modelOf(LayoutNode node) {
        // A layout node with no model node yields a null sheet, which sends every public operation
        // down its direct, slot-only branch.
        Node n = node.getNode();
        return n == null ? null : (Sheet) n.getGraph();
    }

    private boolean isLocked(LayoutNode node) {
        // A missing lock state counts as unlocked.
        LockState lock = node.getLockState();
        return lock != null && lock.isLocked();
    }

    private void setLocked(LayoutNode node, boolean lock) {
        // Does nothing when there is no lock state, so the unlock/relock pairs around each edit
        // need no null checks of their own.
        LockState s = node.getLockState();
        if (s != null) {
            s.setLocked(lock);
        }
    }

    // === General column operations ===

    public void attachNext(LayoutNode.ColumnSlot from, LayoutNode.CellSlot to) {
        // Reattaches the column slot from under the cell slot to, and moves the sheet content so
        // it keeps its place relative to the columns.
        LayoutNode node = LayoutNode.ownerOf(from);
        Sheet model = modelOf(node);

        // Without a sheet there is no content to move, so only the slot is moved; the lock is
        // restored in finally even if moveTo throws.
        if (model == null) {
            boolean wasLocked = isLocked(node);
            if (wasLocked) {
                setLocked(node, false);
            }
            try {
                from.moveTo(to);
            } finally {
                if (wasLocked) {
                    setLocked(node, true);
                }
            }
            return;
        }

        // beginEdit and endEdit bracket the whole change, including the nested edits that
        // shiftSegments opens, and endEdit runs even when the change fails.
        model.beginEdit();
        try {
            Node modelNode = node.getNode();
            IdSet ids = new IdSet(modelNode);
            // The node is backed up before any slot changes, so its state before the edit is
            // recorded.
            model.backupNodes(ids.nodes());

            // Resolve a proxy shape to the shape it stands for
            Shape nodeShape = resolveShape(model, modelNode);

            // Identity test: the sheet maps the model node straight to this layout node, so the
            // slots passed in can be used as they are.
            if (nodeShape == node) {
                attachNextInner(node, from, to);
            } else if (nodeShape instanceof LayoutNode) {
                // Apply the change to the matching slots of the resolved node
                LayoutNode nested = (LayoutNode) nodeShape;
                // colCache is scratch space: chainColumnsInto clears and fills it, and
                // chainCellsInto clears and fills it again, so nothing in it survives between the
                // two calls.
                List<LayoutNode.ColumnSlot> colCache = new ArrayList<>();
                LayoutNode.ColumnSlot nestedFrom = chainColumnsInto(from, nested, colCache);
                LayoutNode.CellSlot nestedTo = chainCellsInto(to, nested, colCache);
                // The nested slots found by index path stand in for from and to, so the change
                // lands on the shape the proxy delegates to.
                attachNextInner(nested, nestedFrom, nestedTo);
            }
            // else: nodeShape is some other model object, skip
        } finally {
            model.endEdit();
        }
    }

    /**
     * Captures content at pre-move coordinates, performs the move, works out how much the old and
     * new parent columns changed, and hands the layout shift to relayoutSegments. The caller must
     * have a sheet for this node, since shiftSegments begins an edit on it.
     */
    private void attachNextInner(LayoutNode node, LayoutNode.ColumnSlot from, LayoutNode.CellSlot newTo) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            // Collect nodes and bend points for the affected region
            IdSet outgoingIds = new IdSet();
            PointList outgoingPoints = new PointList();
            Rectangle2D fromBounds = from.getBounds();
            // Outgoing content is everything inside from's bounds before the move; it travels with
            // the column.
            collectWithinAll(node.getNode(), fromBounds, outgoingIds, outgoingPoints);

            // The top inset can change when the column structure changes, so it is read before and
            // after moveTo.
            double oldMinY = node.getTopInset();

            IdSet incomingIds = new IdSet();
            PointList incomingPoints = new PointList();
            // The region runs from the old top inset to the node bottom, e.g. a node at y=100 with
            // height 300 and inset 20 gives y=120 and height 280.
            collectWithinAll(node.getNode(),
                    new Rectangle2D.Double(node.getX(), node.getY() + oldMinY, node.getWidth(), node.getHeight() - oldMinY),
                    incomingIds, incomingPoints);

            // Save old boundaries and old downstream width
            LayoutNode.CellSlot oldTo = from.getParent();
            // Width of the old parent column before the move; compared with its width afterwards
            // to find how much it shrank.
            double oldToWidth = 0.0;
            boolean oldToFixed = false;
            if (oldTo instanceof LayoutNode.ColumnSlot) {
                LayoutNode.ColumnSlot oldToCol = (LayoutNode.ColumnSlot) oldTo;
                oldToWidth = oldToCol.getWidth();
                // A parent column with exactly one child column counts as fixed, and
                // relayoutSegments picks its case from these flags.
                oldToFixed = oldToCol.getColumnCount() == 1;
            }
            // Width of the new parent before the move; its growth is measured against this.
            double newToWidthOld = 0.0;
            if (newTo instanceof LayoutNode.ColumnSlot) {
                newToWidthOld = ((LayoutNode.ColumnSlot) newTo).getWidth();
            }

            // Modify model: reconnect
            double oldFromWidth = from.getWidth();
            from.moveTo(newTo);
            double newFromWidth = from.getWidth();

            // Compute shifts
            double oldShift;
            // oldShift is the space freed at the old place: the whole old width when the old
            // parent is the end slot, the shrinkage of a parent column (e.g. 200 before, 150 after
            // gives 50), or 0 otherwise.
            if (oldTo instanceof LayoutNode.EndSlot) {
                oldShift = oldFromWidth;
            } else if (oldTo instanceof LayoutNode.ColumnSlot) {
                oldShift = oldToWidth - ((LayoutNode.ColumnSlot) oldTo).getWidth();
            } else {
                oldShift = 0.0;
            }

            // newShift is the space taken at the new place: the new width of from under the end
            // slot, or the growth of a parent column (e.g. 150 to 250 gives 100).
            double newShift = 0.0;
            boolean newToFixed = false;
            if (newTo instanceof LayoutNode.EndSlot) {
                newShift = newFromWidth;
            } else if (newTo instanceof LayoutNode.ColumnSlot) {
                LayoutNode.ColumnSlot newToCol = (LayoutNode.ColumnSlot) newTo;
                newShift = newToCol.getWidth() - newToWidthOld;
                // Only a column parent can be fixed; the end slot leaves newToFixed false.
                newToFixed = newToCol.getColumnCount() == 1;
            }

            // Re-position nodes and edge bend points
            relayoutSegments(node, outgoingIds, outgoingPoints, newTo, newFromWidth, oldToFixed, newToFixed,
                    oldShift, newShift, from.getBounds(), fromBounds, true);

            // Re-position content below the top inset
            double newMinY = node.getTopInset();
            // Exact comparison: content below the inset moves only if the inset changed, e.g. 20
            // to 32 moves it down by 12.
            if (newMinY != oldMinY) {
                shiftSegments(node, incomingIds, incomingPoints, newMinY - oldMinY, false);
            }
        } finally {
            // The node is relocked only if it was locked on entry, also when an exception ends the
            // move.
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    /**
     * Moves bands of content along one axis after a slot move; horizontal selects x, otherwise y.
     * The case is chosen by whether the old and new parents are fixed and whether the slot moved
     * forward (fromPos > oldFromPos). Each case shifts outgoing content by the distance the slot
     * start moved and shifts one or two bands around it. Because addSegment reads current
     * positions, the order of collecting and shifting decides which content is already in place
     * when a band is gathered.
     */
    private void relayoutSegments(
            LayoutNode node,
            IdSet outgoingIds, PointList outgoingPoints,
            Object newTo,
            double newFromWidth,
            boolean oldToFixed,
            boolean newToFixed,
            double oldShift, double newShift,
            Rectangle2D fromBounds, Rectangle2D oldFromBounds,
            boolean horizontal) {

        double fromPos = startOf(fromBounds, horizontal);
        double oldFromPos = startOf(oldFromBounds, horizontal);
        double fromEnd = endOf(fromBounds, horizontal);
        double oldFromEnd = endOf(oldFromBounds, horizontal);
        // nodeEnd is the node's right edge (horizontal) or bottom edge (vertical).
        double nodeEnd = extentOf(node, horizontal);

        // Old parent fixed: its remaining content sits after the old slot position.
        if (oldToFixed) {
            if (newToFixed) {
                Rectangle2D newToBounds = boundsOf(newTo, horizontal);
                // Subtracting the growth gives the new parent's end before the move, e.g. end 400
                // with newShift 100 gives 300.
                double newToEnd = endOf(newToBounds, horizontal) - newShift;
                if (fromPos > oldFromPos) {
                    IdSet s2Ids = new IdSet();
                    PointList s2Points = new PointList();
                    // Everything from that earlier end to the node's end is pushed on by the new
                    // parent's growth.
                    addSegment(node, newToEnd, nodeEnd - newToEnd, s2Ids, s2Points, horizontal);
                    shiftSegments(node, s2Ids, s2Points, newShift, horizontal);
                    // Outgoing content moves by the change in start, e.g. from x=120 to x=340
                    // moves it by 220.
                    shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                } else {
                    shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                    IdSet s2Ids = new IdSet();
                    PointList s2Points = new PointList();
                    addSegment(node, newToEnd, nodeEnd - newToEnd, s2Ids, s2Points, horizontal);
                    shiftSegments(node, s2Ids, s2Points, newShift, horizontal);
                }
            } else {
                // New parent not fixed: the content from the new start to the node end makes room
                // by shifting by the slot's new width.
                if (fromPos > oldFromPos) {
                    IdSet s2Ids = new IdSet();
                    PointList s2Points = new PointList();
                    addSegment(node, fromPos, nodeEnd - fromPos, s2Ids, s2Points, horizontal);
                    shiftSegments(node, s2Ids, s2Points, newFromWidth, horizontal);
                    shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                } else {
                    IdSet s2Ids = new IdSet();
                    PointList s2Points = new PointList();
                    // Backward move: the band between the new and old start is collected before
                    // outgoing moves, and the band after the slot's new end is collected after.
                    // Both go into the same sets and are then shifted together by the new width.
                    addSegment(node, fromPos, oldFromPos - fromPos, s2Ids, s2Points, horizontal);
                    shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                    addSegment(node, fromEnd, nodeEnd - fromEnd, s2Ids, s2Points, horizontal);
                    shiftSegments(node, s2Ids, s2Points, newFromWidth, horizontal);
                }
            }
        } else if (newToFixed) {
            Rectangle2D newToBounds = boundsOf(newTo, horizontal);
            double newToEnd = endOf(newToBounds, horizontal) - newShift;
            if (fromPos > oldFromPos) {
                IdSet s2Ids = new IdSet();
                PointList s2Points = new PointList();
                // Band from the old end up to the new parent's earlier end, widened by oldShift,
                // moves back by oldShift to close the gap.
                addSegment(node, oldFromEnd, newToEnd - oldFromEnd + oldShift, s2Ids, s2Points, horizontal);
                shiftSegments(node, s2Ids, s2Points, -oldShift, horizontal);
                s2Ids.clear();
                s2Points.clear();
                // The rest, up to the node end, moves by the net change, e.g. newShift 100 and
                // oldShift 50 gives 50.
                addSegment(node, newToEnd + oldShift, nodeEnd - newToEnd, s2Ids, s2Points, horizontal);
                shiftSegments(node, s2Ids, s2Points, newShift - oldShift, horizontal);
                shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
            } else {
                IdSet s2Ids = new IdSet();
                PointList s2Points = new PointList();
                // Backward move into a fixed parent: the band between the new parent's earlier end
                // and the old start moves on by the new parent's growth before outgoing content
                // moves.
                addSegment(node, newToEnd, oldFromPos - newToEnd, s2Ids, s2Points, horizontal);
                shiftSegments(node, s2Ids, s2Points, newShift, horizontal);
                shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                s2Ids.clear();
                s2Points.clear();
                addSegment(node, oldFromEnd, nodeEnd + oldShift - newShift - oldFromEnd, s2Ids, s2Points, horizontal);
                shiftSegments(node, s2Ids, s2Points, newShift - oldShift, horizontal);
            }
        } else {
            // Neither parent fixed: the slot swaps places with the band it passed. For example, a
            // column of width 100 moving from 100..200 to 300..400 collects 200..400, moves
            // outgoing by +200, then moves the band by -100 to 100..300.
            if (fromPos > oldFromPos) {
                IdSet s2Ids = new IdSet();
                PointList s2Points = new PointList();
                addSegment(node, oldFromEnd, fromEnd - oldFromEnd, s2Ids, s2Points, horizontal);
                shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
                shiftSegments(node, s2Ids, s2Points, -newFromWidth, horizontal);
            } else {
                IdSet s2Ids = new IdSet();
                PointList s2Points = new PointList();
                // Backward counterpart: a column of width 100 moving from 300..400 to 100..200
                // moves band 100..300 by +100 to 200..400 and moves outgoing content by -200.
                addSegment(node, fromPos, oldFromPos - fromPos, s2Ids, s2Points, horizontal);
                shiftSegments(node, s2Ids, s2Points, newFromWidth, horizontal);
                shiftSegments(node, outgoingIds, outgoingPoints, fromPos - oldFromPos, horizontal);
            }
        }
    }

    // === Row operations (mirror of column operations) ===

    public void attachBelow(LayoutNode.RowSlot top, LayoutNode.RowCellSlot bottom) {
        // Reattaches the row slot top under the cell slot bottom, with the same flow as attachNext
        // but on the vertical axis.
        LayoutNode node = LayoutNode.rowOwnerOf(top);
        Sheet model = modelOf(node);

        // Without a sheet only the slot is moved, with the lock restored in finally.
        if (model == null) {
            boolean wasLocked = isLocked(node);
            if (wasLocked) {
                setLocked(node, false);
            }
            try {
                top.moveTo(bottom);
            } finally {
                if (wasLocked) {
                    setLocked(node, true);
                }
            }
            return;
        }

        // One sheet edit covers the backup and every nested edit opened by the row move.
        model.beginEdit();
        try {
            Node modelNode = node.getNode();
            IdSet ids = new IdSet(modelNode);
            model.backupNodes(ids.nodes());

            // Resolve a proxy shape to the shape it stands for
            Shape nodeShape = resolveShape(model, modelNode);

            // The sheet maps the model node to this node, so top and bottom apply as given.
            if (nodeShape == node) {
                attachBelowInner(node, top, bottom);
            } else if (nodeShape instanceof LayoutNode) {
                // Apply the change to the matching slots of the resolved node
                LayoutNode nested = (LayoutNode) nodeShape;
                // rowCache is scratch space cleared and refilled by each chain call.
                List<LayoutNode.RowSlot> rowCache = new ArrayList<>();
                LayoutNode.RowSlot nestedTop = chainRowsInto(top, nested, rowCache);
                LayoutNode.RowCellSlot nestedBottom = chainRowCellsInto(bottom, nested, rowCache);
                attachBelowInner(nested, nestedTop, nestedBottom);
            }
            // else: nodeShape is some other model object, skip
        } finally {
            model.endEdit();
        }
    }

    /**
     * Row counterpart of attachNextInner: y takes the place of x, and the left inset takes the
     * place of the top inset.
     */
    private void attachBelowInner(LayoutNode node, LayoutNode.RowSlot top, LayoutNode.RowCellSlot newBottom) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            // Collect nodes and bend points for the affected region
            IdSet outgoingIds = new IdSet();
            PointList outgoingPoints = new PointList();
            Rectangle2D topBounds = top.getBounds();
            // Outgoing content is everything inside top's bounds before the move.
            collectWithinAll(node.getNode(), topBounds, outgoingIds, outgoingPoints);

            // The left inset can change with the row structure, so it is read before and after
            // moveTo.
            double oldMinX = node.getLeftInset();

            IdSet incomingIds = new IdSet();
            PointList incomingPoints = new PointList();
            // Region from the old left inset to the node's right edge, e.g. a node at x=50 with
            // width 400 and inset 30 gives x=80 and width 370.
            collectWithinAll(node.getNode(),
                    new Rectangle2D.Double(node.getX() + oldMinX, node.getY(), node.getWidth() - oldMinX, node.getHeight()),
                    incomingIds, incomingPoints);

            // Save old boundaries and old downstream height
            LayoutNode.RowCellSlot oldBottom = top.getParent();
            // Height of the old parent row before the move; its shrinkage is measured against
            // this.
            double oldBottomHeight = 0.0;
            boolean oldBottomFixed = false;
            if (oldBottom instanceof LayoutNode.RowSlot) {
                LayoutNode.RowSlot oldBottomRow = (LayoutNode.RowSlot) oldBottom;
                oldBottomHeight = oldBottomRow.getHeight();
                // A parent row with exactly one child row counts as fixed.
                oldBottomFixed = oldBottomRow.getRowCount() == 1;
            }
            double newBottomHeightOld = 0.0;
            if (newBottom instanceof LayoutNode.RowSlot) {
                newBottomHeightOld = ((LayoutNode.RowSlot) newBottom).getHeight();
            }

            // Modify model: reconnect
            double oldFromHeight = top.getHeight();
            top.moveTo(newBottom);
            double newFromHeight = top.getHeight();

            // Compute shifts
            double oldShift;
            // oldShift is the old height under the end slot, the parent row's shrinkage, or 0
            // otherwise.
            if (oldBottom instanceof LayoutNode.EndSlot) {
                oldShift = oldFromHeight;
            } else if (oldBottom instanceof LayoutNode.RowSlot) {
                oldShift = oldBottomHeight - ((LayoutNode.RowSlot) oldBottom).getHeight();
            } else {
                oldShift = 0.0;
            }

            // newShift is the new height under the end slot or the parent row's growth, e.g. 80 to
            // 120 gives 40.
            double newShift = 0.0;
            boolean newBottomFixed = false;
            if (newBottom instanceof LayoutNode.EndSlot) {
                newShift = newFromHeight;
            } else if (newBottom instanceof LayoutNode.RowSlot) {
                LayoutNode.RowSlot newBottomRow = (LayoutNode.RowSlot) newBottom;
                newShift = newBottomRow.getHeight() - newBottomHeightOld;
                newBottomFixed = newBottomRow.getRowCount() == 1;
            }

            // Re-position nodes and edge bend points (using row-world equivalents)
            relayoutSegments(node, outgoingIds, outgoingPoints, newBottom, newFromHeight,
                    oldBottomFixed, newBottomFixed,
                    oldShift, newShift, top.getBounds(), topBounds, false);

            // Re-position content right of the left inset
            double newMinX = node.getLeftInset();
            // The inset change is horizontal, so this shift passes true even though the rest of
            // the method works vertically.
            if (newMinX != oldMinX) {
                shiftSegments(node, incomingIds, incomingPoints, newMinX - oldMinX, true);
            }
        } finally {
            // Relocked only if it was locked on entry.
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    // === Shared edge routing helpers ===

    private void addSegment(LayoutNode node, double pos, double width, IdSet ids, PointList points, boolean horizontal) {
        // Horizontal bands span the node's full height from pos over the given width; vertical
        // bands span its full width. Results are appended, so callers can merge several bands into
        // one set. Rectangle2D.contains is true only for positive size and a half-open box, so a
        // zero or negative width collects nothing.
        if (horizontal) {
            collectWithinAll(node.getNode(), new Rectangle2D.Double(pos, node.getY(), width, node.getHeight()), ids, points);
        } else {
            collectWithinAll(node.getNode(), new Rectangle2D.Double(node.getX(), pos, node.getWidth(), width), ids, points);
        }
    }

    /**
     * Moves the collected nodes and bend points by delta along one axis; a node on no sheet has
     * nothing to move. It backs up the nodes and every edge owning a selected point, then picks
     * the point objects from the edge lists read after backupEdges, matching them to the selected
     * ones by position along each edge. The translation runs after this method's own endEdit.
     */
    private void shiftSegments(LayoutNode node, IdSet ids, PointList points, double delta, boolean horizontal) {
        // Map the given bend points to their counterparts after the edges have been backed up
        PointList bendPoints = new PointList();
        Sheet model = modelOf(node);
        if (model == null) {
            return;
        }
        model.beginEdit();
        try {
            // Nodes are backed up before their shapes are moved by translate.
            model.backupNodes(ids.nodes());

            Set<Point> selectedPoints = new HashSet<>();
            AdjacencyMap edges = new AdjacencyMap();
            Map<Edge, EdgeList> oldEdges = new HashMap<>();
            // With the null key already present, containsKey is true for points without an edge,
            // so such points are never looked up or added to the edge map.
            oldEdges.put(null, null); // skip null edge

            PointIterator it = points.points();
            while (it.isValid()) {
                Point p = it.point();
                selectedPoints.add(p);

                Edge e = p.getEdge();
                if (!oldEdges.containsKey(e)) {
                    // The edge list read before backupEdges is kept as the reference for matching
                    // by position.
                    oldEdges.put(e, model.getEdgeList(e));
                    edges.add(e);
                }
                it.next();
            }

            model.backupEdges(edges.edges());
            EdgeIterator eit = edges.edges();
            while (eit.isValid()) {
                Edge e = eit.edge();
                PointIterator newPoints = model.getEdgeList(e).points();
                PointIterator oldPoints = oldEdges.get(e).points();

                // Old and new lists are walked in step, and the walk stops at the end of the
                // shorter one.
                while (oldPoints.isValid() && newPoints.isValid()) {
                    Point oldPoint = oldPoints.point();
                    if (selectedPoints.contains(oldPoint)) {
                        // The point taken is the one from the list read after the backup, at the
                        // same position as the selected old point.
                        bendPoints.add(newPoints.point());
                    }
                    oldPoints.next();
                    newPoints.next();
                }
                eit.next();
            }
        } finally {
            model.endEdit();
        }

        // Horizontal shifts move x only; vertical shifts move y only.
        if (horizontal) {
            translate(model, ids, bendPoints, delta, 0.0);
        } else {
            translate(model, ids, bendPoints, 0.0, delta);
        }
    }

    // === General editing ===

    public void setColumn(LayoutNode.ColumnSlot slot, int index) {
        // Moves a column slot to a new index among its siblings and moves the content to match.
        LayoutNode node = LayoutNode.ownerOf(slot);
        Sheet model = modelOf(node);
        int oldIndex = slot.getIndex();
        // An unchanged index returns before any edit or backup.
        if (oldIndex == index) {
            return;
        }

        // Without a sheet setColumnInner finds no content to move, so only the index changes,
        // with a locked node unlocked for it.
        if (model == null) {
            setColumnInner(node, slot, oldIndex, index);
        } else {
            model.beginEdit();
            try {
                Node modelNode = node.getNode();
                IdSet ids = new IdSet(modelNode);
                model.backupNodes(ids.nodes());

                Shape nodeShape = resolveShape(model, modelNode);

                if (nodeShape == node) {
                    setColumnInner(node, slot, oldIndex, index);
                } else if (nodeShape instanceof LayoutNode) {
                    // Apply the change to the matching slot of the resolved node
                    LayoutNode nested = (LayoutNode) nodeShape;
                    // chainColumns finds the slot with the same index path in the resolved node.
                    LayoutNode.ColumnSlot nestedSlot = chainColumns(slot, nested);
                    setColumnInner(nested, nestedSlot, oldIndex, index);
                }
                // else: nodeShape is some other model object, skip
            } finally {
                model.endEdit();
            }
        }
    }

    /**
     * The bounds before and after the index change give updateSpan the old and new place of the
     * slot.
     */
    private void setColumnInner(LayoutNode node, LayoutNode.ColumnSlot slot, int oldIndex, int index) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            Rectangle2D oldBounds = slot.getBounds();
            slot.setIndex(index);
            updateSpan(node, slot.getWidth(), oldIndex, index, oldBounds, slot.getBounds(), true);
        } finally {
            if (wasLocked) {
                // This runs only when wasLocked is true, so the node is locked again.
                setLocked(node, wasLocked);
            }
        }
    }

    /**
     * Row counterpart of setColumn.
     */
    public void setRow(LayoutNode.RowSlot slot, int index) {
        LayoutNode node = LayoutNode.rowOwnerOf(slot);
        Sheet model = modelOf(node);
        int oldIndex = slot.getIndex();
        // An unchanged index returns before any edit.
        if (oldIndex == index) {
            return;
        }

        if (model == null) {
            setRowInner(node, slot, oldIndex, index);
        } else {
            model.beginEdit();
            try {
                Node modelNode = node.getNode();
                IdSet ids = new IdSet(modelNode);
                model.backupNodes(ids.nodes());

                Shape nodeShape = resolveShape(model, modelNode);

                if (nodeShape == node) {
                    setRowInner(node, slot, oldIndex, index);
                } else if (nodeShape instanceof LayoutNode) {
                    // Apply the change to the matching slot of the resolved node
                    LayoutNode nested = (LayoutNode) nodeShape;
                    // The same index path is followed through the rows of the resolved node.
                    LayoutNode.RowSlot nestedSlot = chainRows(slot, nested);
                    setRowInner(nested, nestedSlot, oldIndex, index);
                }
                // else: nodeShape is some other model object, skip
            } finally {
                model.endEdit();
            }
        }
    }

    /**
     * Records bounds around setIndex so updateSpan can move the row's content and its passed-over
     * siblings.
     */
    private void setRowInner(LayoutNode node, LayoutNode.RowSlot slot, int oldIndex, int index) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            Rectangle2D oldBounds = slot.getBounds();
            slot.setIndex(index);
            updateSpan(node, slot.getHeight(), oldIndex, index, oldBounds, slot.getBounds(), false);
        } finally {
            if (wasLocked) {
                // Called only when wasLocked is true, so the node is locked again.
                setLocked(node, wasLocked);
            }
        }
    }

    /**
     * Moves content after a slot changed index: siblings the slot passed over shift by spanWidth
     * the other way, then the slot's own content moves by the change in start. For example, a slot
     * of width 100 moving from 100..200 to 200..300 shifts band 200..300 by -100 and its own
     * content by +100.
     */
    private void updateSpan(LayoutNode node, double spanWidth, int oldIndex, int index, Rectangle2D oldBounds, Rectangle2D newBounds, boolean horizontal) {

        double newSpanStart = startOf(newBounds, horizontal);
        double oldSpanStart = startOf(oldBounds, horizontal);
        double oldSpanEnd = endOf(oldBounds, horizontal);
        double newSpanEnd = endOf(newBounds, horizontal);

        // Collect the content of the slot at its old position first
        IdSet edgeIds = new IdSet();
        PointList edgePoints = new PointList();
        collectWithinAll(node.getNode(), oldBounds, edgeIds, edgePoints);

        if (index > oldIndex) {
            IdSet ids1 = new IdSet();
            PointList points1 = new PointList();
            // rectOf keeps the slot's cross extent, so the band covers only the slot's height (or
            // width), not the whole node.
            collectWithinAll(node.getNode(), rectOf(oldBounds, oldSpanEnd, newSpanEnd - oldSpanEnd, horizontal), ids1, points1);
            shiftSegments(node, ids1, points1, -spanWidth, horizontal);
        } else if (index < oldIndex) {
            IdSet ids1 = new IdSet();
            PointList points1 = new PointList();
            // Moving back, the passed band runs from the new start up to the old start and shifts
            // forward by spanWidth.
            collectWithinAll(node.getNode(), rectOf(oldBounds, newSpanStart, oldSpanStart - newSpanStart, horizontal), ids1, points1);
            shiftSegments(node, ids1, points1, spanWidth, horizontal);
        }

        // Move the slot's own content to its new position
        shiftSegments(node, edgeIds, edgePoints, newSpanStart - oldSpanStart, horizontal);
    }

    /**
     * Adds a column at index under slot and returns it. It throws IllegalStateException when the
     * resolved shape is neither this node nor a layout node.
     */
    public LayoutNode.ColumnSlot insertColumn(LayoutNode.CellSlot slot, int index) {
        LayoutNode node = LayoutNode.ownerOf(slot);
        Sheet model = modelOf(node);

        if (model == null) {
            // Without a sheet, insertColumnInner skips all content moves because modelOf is null
            // there too.
            return insertColumnInner(node, slot, index);
        }

        model.beginEdit();
        try {
            Node modelNode = node.getNode();
            IdSet ids = new IdSet(modelNode);
            model.backupNodes(ids.nodes());

            Shape nodeShape = resolveShape(model, modelNode);

            if (nodeShape == node) {
                // Returning inside try still runs endEdit in finally.
                return insertColumnInner(node, slot, index);
            } else if (nodeShape instanceof LayoutNode) {
                // Apply the change to the matching slot of the resolved node
                LayoutNode nested = (LayoutNode) nodeShape;
                LayoutNode.CellSlot nestedSlot = chainCells(slot, nested);
                return insertColumnInner(nested, nestedSlot, index);
            }
            // other model objects are not supported
        } finally {
            model.endEdit();
        }
        // Reached only when the resolved shape is another kind of object; endEdit has already run
        // by then.
        throw new IllegalStateException();
    }

    /**
     * Inserts the column and, with a sheet, pushes content aside and follows any top inset change.
     */
    private LayoutNode.ColumnSlot insertColumnInner(LayoutNode node, LayoutNode.CellSlot slot, int index) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            // The old right edge bounds the content bands, taken before addColumn can resize the
            // node.
            double oldRight = node.getX() + node.getWidth();
            double oldMinY = node.getTopInset();

            // Widths of slot before and after the insertion; they stay 0 when slot is the end
            // slot.
            double oldSlotWidth = slot instanceof LayoutNode.ColumnSlot ? ((LayoutNode.ColumnSlot) slot).getWidth() : 0.0;
            LayoutNode.ColumnSlot result = slot.addColumn(index);

            double newSlotWidth = slot instanceof LayoutNode.ColumnSlot ? ((LayoutNode.ColumnSlot) slot).getWidth() : 0.0;
            double newMinY = node.getTopInset();

            // Content moves only when the node belongs to a sheet.
            if (modelOf(node) != null) {
                // Slot has sibling columns: content from the new column's start to the old right
                // edge shifts by the new width, e.g. start 200, width 80 and right edge 600 shift
                // band 200..600 by 80.
                if (slot.getColumnCount() > 1) {
                    // move the content from the new column's start by its width
                    Rectangle2D addedBounds = result.getBounds();
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(addedBounds.getX(), node.getY(), oldRight - addedBounds.getX(), node.getHeight()), ids, points);
                    shiftSegments(node, ids, points, result.getWidth(), true);
                }
                else {
                    // move the content after the new column by the growth of the parent column
                    Rectangle2D addedBounds = result.getBounds();
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(addedBounds.getMaxX(), node.getY(), oldRight - addedBounds.getMaxX(), node.getHeight()), ids, points);
                    shiftSegments(node, ids, points, newSlotWidth - oldSlotWidth, true);
                }

                // A changed top inset moves everything below the old inset by the difference.
                if (newMinY != oldMinY) {
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(node.getX(), node.getY() + oldMinY, node.getWidth(), node.getHeight() - oldMinY), ids, points);
                    shiftSegments(node, ids, points, newMinY - oldMinY, false);
                }
            }

            // The finally block relocks the node after the result is chosen.
            return result;
        } finally {
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    /**
     * Row counterpart of insertColumn; it throws IllegalStateException when the resolved shape is
     * not a layout node.
     */
    public LayoutNode.RowSlot insertRow(LayoutNode.RowCellSlot slot, int index) {
        LayoutNode node = LayoutNode.ownerOf(slot);
        Sheet model = modelOf(node);

        // Without a sheet insertRowInner only adds the row.
        if (model == null) {
            return insertRowInner(node, slot, index);
        }

        model.beginEdit();
        try {
            Node modelNode = node.getNode();
            IdSet ids = new IdSet(modelNode);
            model.backupNodes(ids.nodes());

            Shape nodeShape = resolveShape(model, modelNode);

            if (nodeShape == node) {
                // endEdit still runs in finally after this return.
                return insertRowInner(node, slot, index);
            } else if (nodeShape instanceof LayoutNode) {
                // Apply the change to the matching slot of the resolved node
                LayoutNode nested = (LayoutNode) nodeShape;
                LayoutNode.RowCellSlot nestedSlot = chainRowCells(slot, nested);
                return insertRowInner(nested, nestedSlot, index);
            }
            // other model objects are not supported
        } finally {
            model.endEdit();
        }
        // Reached only for unsupported resolved shapes, after endEdit.
        throw new IllegalStateException();
    }

    /**
     * Inserts the row and, with a sheet, pushes content down and follows any left inset change.
     */
    private LayoutNode.RowSlot insertRowInner(LayoutNode node, LayoutNode.RowCellSlot slot, int index) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            // The old bottom edge bounds the content bands, taken before addRow can resize the
            // node.
            double oldBottom = node.getY() + node.getHeight();
            double oldMinX = node.getLeftInset();

            // Heights of slot before and after the insertion; 0 when slot is the end slot.
            double oldSlotHeight = slot instanceof LayoutNode.RowSlot ? ((LayoutNode.RowSlot) slot).getHeight() : 0.0;
            LayoutNode.RowSlot result = slot.addRow(index);

            double newSlotHeight = slot instanceof LayoutNode.RowSlot ? ((LayoutNode.RowSlot) slot).getHeight() : 0.0;
            double newMinX = node.getLeftInset();

            if (modelOf(node) != null) {
                // Slot has sibling rows: content from the new row's top to the old bottom shifts
                // down by the new row's height.
                if (slot.getRowCount() > 1) {
                    // move the content from the new row's top by its height
                    Rectangle2D addedBounds = result.getBounds();
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(node.getX(), addedBounds.getY(), node.getWidth(), oldBottom - addedBounds.getY()), ids, points);
                    shiftSegments(node, ids, points, result.getHeight(), false);
                }
                else {
                    // move the content below the new row by the growth of the parent row
                    Rectangle2D addedBounds = result.getBounds();
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(node.getX(), addedBounds.getMaxY(), node.getWidth(), oldBottom - addedBounds.getMaxY()), ids, points);
                    shiftSegments(node, ids, points, newSlotHeight - oldSlotHeight, false);
                }

                // A changed left inset moves content right of the old inset by the difference.
                if (newMinX != oldMinX) {
                    IdSet ids = new IdSet();
                    PointList points = new PointList();
                    collectWithinAll(node.getNode(), new Rectangle2D.Double(node.getX() + oldMinX, node.getY(), node.getWidth() - oldMinX, node.getHeight()), ids, points);
                    shiftSegments(node, ids, points, newMinX - oldMinX, true);
                }
            }

            return result;
        } finally {
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    /**
     * Sets a row's height and moves the content below it. It returns false with nothing changed
     * when newHeight is below the minimum from computeRowExtent, and true after resizing.
     */
    public boolean resizeRow(LayoutNode.RowSlot slot, double newHeight, boolean fromBottom) {
        LayoutNode node = LayoutNode.rowOwnerOf(slot);

        // Validity check
        double minHeight = computeRowExtent(slot);
        if (minHeight > newHeight) {
            return false;
        }

        Sheet model = modelOf(node);

        // Without a sheet the resize goes straight to the slot and node.
        if (model == null) {
            resizeRowInner(node, slot, newHeight, fromBottom);
        } else {
            model.beginEdit();
            try {
                Node modelNode = node.getNode();
                IdSet ids = new IdSet(modelNode);
                model.backupNodes(ids.nodes());

                Shape nodeShape = resolveShape(model, modelNode);

                if (nodeShape == node) {
                    resizeRowInner(node, slot, newHeight, fromBottom);
                } else if (nodeShape instanceof LayoutNode) {
                    // Apply the change to the matching slot of the resolved node
                    LayoutNode nested = (LayoutNode) nodeShape;
                    LayoutNode.RowSlot nestedSlot = chainRows(slot, nested);
                    resizeRowInner(nested, nestedSlot, newHeight, fromBottom);
                } else {
                    // other model objects are not supported
                    throw new IllegalStateException();
                }
            } finally {
                model.endEdit();
            }
        }

        return true;
    }

    /**
     * Adds the height change to the slot and every ancestor row, shifts content below the resized
     * edge, and grows the node frame by the same amount.
     */
    private void resizeRowInner(LayoutNode node, LayoutNode.RowSlot slot, double newHeight, boolean fromBottom) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            // sizeDelta may be negative, which shrinks the chain and moves content up.
            double sizeDelta = newHeight - slot.getHeight();

            // Store old bounds
            Rectangle2D oldBounds = slot.getBounds();

            // Move through the chain and add the height delta
            LayoutNode.RowCellSlot currentSlot = slot;
            // Stops at the first parent that is not a row, such as the end slot, so each ancestor
            // row grows by the same delta.
            while (currentSlot instanceof LayoutNode.RowSlot) {
                LayoutNode.RowSlot rowSlot = (LayoutNode.RowSlot) currentSlot;
                rowSlot.setHeight(rowSlot.getHeight() + sizeDelta);
                currentSlot = rowSlot.getParent();
            }

            // Move the content below the resized edge
            double regionY = fromBottom ? oldBounds.getY() : oldBounds.getY() + oldBounds.getHeight();
            IdSet edgeIds = new IdSet();
            PointList edgePoints = new PointList();
            collectWithinAll(node.getNode(), new Rectangle2D.Double(
                    node.getX(), regionY,
                    node.getWidth(), node.getHeight() - regionY + node.getY()
            ), edgeIds, edgePoints);
            shiftSegments(node, edgeIds, edgePoints, sizeDelta, false);

            // Grow the container node
            boolean wasValidating = node.isValidating();
            node.setValidating(false);
            node.setFrame(node.getX(), node.getY(), node.getWidth(), node.getHeight() + sizeDelta);
            node.setValidating(wasValidating);
        } finally {
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    /**
     * Column counterpart of resizeRow: false when newWidth is below computeColumnExtent, true
     * after resizing.
     */
    public boolean resizeColumn(LayoutNode.ColumnSlot slot, double newWidth, boolean fromLeft) {
        LayoutNode node = LayoutNode.ownerOf(slot);

        // Validity check
        double minWidth = computeColumnExtent(slot);
        if (minWidth > newWidth) {
            return false;
        }

        Sheet model = modelOf(node);

        if (model == null) {
            resizeColumnInner(node, slot, newWidth, fromLeft);
        } else {
            model.beginEdit();
            try {
                Node modelNode = node.getNode();
                IdSet ids = new IdSet(modelNode);
                model.backupNodes(ids.nodes());

                Shape nodeShape = resolveShape(model, modelNode);

                if (nodeShape == node) {
                    resizeColumnInner(node, slot, newWidth, fromLeft);
                } else if (nodeShape instanceof LayoutNode) {
                    // Apply the change to the matching slot of the resolved node
                    LayoutNode nested = (LayoutNode) nodeShape;
                    LayoutNode.ColumnSlot nestedSlot = chainColumns(slot, nested);
                    resizeColumnInner(nested, nestedSlot, newWidth, fromLeft);
                } else {
                    // other model objects are not supported
                    throw new IllegalStateException();
                }
            } finally {
                model.endEdit();
            }
        }

        return true;
    }

    /**
     * Adds the width change to the slot and its ancestor columns, shifts content right of the
     * resized edge, and widens the node.
     */
    private void resizeColumnInner(LayoutNode node, LayoutNode.ColumnSlot slot, double newWidth, boolean fromLeft) {
        boolean wasLocked = isLocked(node);
        if (wasLocked) {
            setLocked(node, false);
        }
        try {
            double sizeDelta = newWidth - slot.getWidth();

            // Store old bounds
            Rectangle2D oldBounds = slot.getBounds();

            // Move through the chain and add the width delta
            LayoutNode.CellSlot currentSlot = slot;
            // Each ancestor column up to the first non-column parent grows by the same delta.
            while (currentSlot instanceof LayoutNode.ColumnSlot) {
                LayoutNode.ColumnSlot columnSlot = (LayoutNode.ColumnSlot) currentSlot;
                columnSlot.setWidth(columnSlot.getWidth() + sizeDelta);
                currentSlot = columnSlot.getParent();
            }

            // Move the content right of the resized edge
            double regionX = fromLeft ? oldBounds.getX() : oldBounds.getX() + oldBounds.getWidth();
            IdSet edgeIds = new IdSet();
            PointList edgePoints = new PointList();
            collectWithinAll(node.getNode(), new Rectangle2D.Double(
                    regionX, node.getY(),
                    node.getWidth() - regionX + node.getX(), node.getHeight()
            ), edgeIds, edgePoints);
            shiftSegments(node, edgeIds, edgePoints, sizeDelta, true);

            // Grow the container node
            boolean wasValidating = node.isValidating();
            node.setValidating(false);
            node.setFrame(node.getX(), node.getY(), node.getWidth() + sizeDelta, node.getHeight());
            node.setValidating(wasValidating);
        } finally {
            if (wasLocked) {
                setLocked(node, true);
            }
        }
    }

    /**
     * Returns the smallest height the row can shrink to. Slack starts as height minus minimum
     * height and is cut at each level by what that row needs: its child rows' heights plus
     * margins, less the slack already allowed below for ancestors, but never under its own
     * minimum. For example, a slot of 100 (min 40) with children totalling 70 leaves slack 30; a
     * parent of 300 whose children total 300 needs 270, so slack stays 30 and the result is 70.
     */
    double computeRowExtent(LayoutNode.RowSlot slot) {
        double extent = slot.getHeight() - slot.getMinHeight();
        LayoutNode.RowCellSlot currentSlot = slot;
        while (currentSlot instanceof LayoutNode.RowSlot) {
            LayoutNode.RowSlot rowSlot = (LayoutNode.RowSlot) currentSlot;
            Margins margins = rowSlot.getMargins();
            double size = 0.0;
            for (LayoutNode.RowSlot s : rowSlot.getRows()) {
                size += s.getHeight();
            }
            if (margins != null) {
                size += margins.bottom + margins.top;
            }
            // For ancestors, the child sum includes this slot at full height, so the slack is
            // removed to model the slot already shrunk.
            if (rowSlot != slot) {
                size -= extent;
            }
            size = Math.max(rowSlot.getMinHeight(), size);
            // The slack can never rise above what lower levels allow and never drops below 0.
            extent = Math.max(0.0, Math.min(extent, rowSlot.getHeight() - size));
            currentSlot = rowSlot.getParent();
        }
        return slot.getHeight() - extent;
    }

    /**
     * Column counterpart of computeRowExtent: returns the smallest width the slot can shrink to,
     * limited by child columns, left and right margins and minimum widths up the chain.
     */
    double computeColumnExtent(LayoutNode.ColumnSlot slot) {
        double extent = slot.getWidth() - slot.getMinWidth();
        LayoutNode.CellSlot currentSlot = slot;
        while (currentSlot instanceof LayoutNode.ColumnSlot) {
            LayoutNode.ColumnSlot columnSlot = (LayoutNode.ColumnSlot) currentSlot;
            Margins margins = columnSlot.getMargins();
            double size = 0.0;
            for (LayoutNode.ColumnSlot s : columnSlot.getColumns()) {
                size += s.getWidth();
            }
            if (margins != null) {
                size += margins.right + margins.left;
            }
            if (columnSlot != slot) {
                // For ancestors, the slack is taken off the child sum to model this slot already
                // narrowed.
                size -= extent;
            }
            size = Math.max(columnSlot.getMinWidth(), size);
            // Slack is capped by this level's spare width and kept non-negative.
            extent = Math.max(0.0, Math.min(extent, columnSlot.getWidth() - size));
            currentSlot = columnSlot.getParent();
        }
        return slot.getWidth() - extent;
    }

    /**
     * Read by collectWithinAll on every collection.
     */
    public boolean getAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean autoLayout) {
        this.autoLayout = autoLayout;
    }


    /**
     * Moves each node's sheet shape and each point by dx and dy. It opens no edit of its own, so
     * callers handle backups.
     */
    public void translate(Sheet model, IdSet nodes, PointList points, double dx, double dy) {
        if (!nodes.isEmpty()) {
            ListCursor i = nodes.nodes();
            while (i.isValid()) {
                model.getShape(i.node()).moveBy(dx, dy);
                i.next();
            }
        }

        if (!points.isEmpty()) {
            PointIterator i = points.points();
            while (i.isValid()) {
                Point p = i.point();
                p.setLocation(p.getX() + dx, p.getY() + dy);
                i.next();
            }
        }
    }

    /**
     * Adds to result each node under source in the hierarchy graph whose shape center lies in s;
     * source itself is not added. Does nothing when any argument is null or no hierarchy graph
     * exists for the sheet.
     */
    public void collectWithin(Node source, Rectangle2D s, Collection result) {
        Sheet model = source == null ? null : (Sheet) source.getGraph();
        Graph graph = model == null ? null : Graph.forSheet(model);
        if (graph != null && s != null && result != null) {
            collectSubtree(graph, source, s, result);
        }
    }

    /**
     * Adds every bend point of every edge in the sheet that lies in s, whatever nodes the edge
     * joins. Null arguments add nothing.
     */
    public void collectWithinModel(Sheet model, Rectangle2D s, Collection result) {
        if (model != null && s != null && result != null) {
            EdgeIterator i = model.edges();
            while (i.isValid()) {
                EdgeList m = model.getEdgeList(i.edge());
                PointIterator j = m.points();
                while (j.isValid()) {
                    Point p = j.point();
                    if (s.contains(p.getX(), p.getY())) {
                        result.add(p);
                    }
                    j.next();
                }
                i.next();
            }
        }
    }

    /**
     * Nodes are collected first because the filtered branch tests edge ends against that
     * collection.
     */
    private void collectWithinAll(Node source, Rectangle2D s, Collection nodes, Collection points) {
        collectWithin(source, s, nodes);
        Sheet model = source == null ? null : (Sheet) source.getGraph();
        if (getAutoLayout()) {
            collectWithinModel(model, s, points);
        } else if (model != null && s != null && nodes != null && points != null) {
            // only bends of edges whose both ends were collected
            HashSet set = new HashSet(nodes);
            EdgeIterator i = model.edges();
            while (i.isValid()) {
                Edge e = i.edge();
                if (set.contains(e.source()) && set.contains(e.target())) {
                    PointIterator j = model.getEdgeList(e).points();
                    while (j.isValid()) {
                        Point p = j.point();
                        if (s.contains(p.getX(), p.getY())) {
                            points.add(p);
                        }
                        j.next();
                    }
                }
                i.next();
            }
        }
    }

    /**
     * Recursively adds the children of source whose shape centers lie in s, reading every shape
     * from source's sheet. A group with children is added only if all its direct children were
     * collected, and then ahead of its collected descendants; a group without children is tested
     * like a leaf.
     */
    private void collectSubtree(Graph graph, Node source, Rectangle2D s, Collection result) {
        Sheet sheet = (Sheet) source.getGraph();
        ListCursor i = graph.children(source);
        while (i.isValid()) {
            Node v = i.node();
            if (graph.isGroup(v)) {
                ListCursor j = graph.children(v);
                if (j.isValid()) {
                    // An insertion-ordered set keeps the descendants' order when they are added
                    // after the group.
                    LinkedHashSet set = new LinkedHashSet();
                    collectSubtree(graph, v, s, set);
                    // the group itself counts only if all of its children were collected
                    boolean contains = true;
                    // The cursor j still points at the group's first child, since the recursion
                    // used its own cursor.
                    while (j.isValid()) {
                        if (!set.contains(j.node())) {
                            contains = false;
                            break;
                        }
                        j.next();
                    }
                    if (contains) {
                        result.add(v);
                    }
                    result.addAll(set);
                } else {
                    Shape l = sheet.getShape(v);
                    // The test uses the shape center with Rectangle2D's half-open bounds, so a
                    // node centered on the right or bottom edge is left out.
                    if (s.contains(l.getCenterX(), l.getCenterY())) {
                        result.add(v);
                    }
                }
            } else {
                Shape l = sheet.getShape(v);
                if (s.contains(l.getCenterX(), l.getCenterY())) {
                    result.add(v);
                }
            }
            i.next();
        }
    }


    /**
     * Finds the column of {@code to} that has the same index path as {@code from}.
     */
    static LayoutNode.ColumnSlot chainColumns(LayoutNode.ColumnSlot from, LayoutNode to) {
        // A fresh list serves as throwaway scratch.
        return chainColumnsInto(from, to, new ArrayList<>());
    }

    /**
     * Records from and its ancestor columns up to the first non-column parent, then walks down
     * from to's end slot, taking getColumn at each recorded index from the outermost level in. For
     * example, from at index 2 under a column at index 0 gives
     * to.getEndSlot().getColumn(0).getColumn(2). Both nodes must share that structure, and the
     * caller's list is cleared and overwritten.
     */
    static LayoutNode.ColumnSlot chainColumnsInto(LayoutNode.ColumnSlot from, LayoutNode to, List colCache) {
        colCache.clear();
        colCache.add(from);
        LayoutNode.CellSlot currentSlot = from.getParent();
        while (currentSlot instanceof LayoutNode.ColumnSlot) {
            LayoutNode.ColumnSlot columnSlot = (LayoutNode.ColumnSlot) currentSlot;
            colCache.add(columnSlot);
            currentSlot = columnSlot.getParent();
        }

        currentSlot = to.getEndSlot();

        ListIterator iter = colCache.listIterator(colCache.size());
        while (iter.hasPrevious()) {
            LayoutNode.ColumnSlot columnSlot = (LayoutNode.ColumnSlot) iter.previous();
            currentSlot = currentSlot.getColumn(columnSlot.getIndex());
        }
        return (LayoutNode.ColumnSlot) currentSlot;
    }

    static LayoutNode.CellSlot chainCells(LayoutNode.CellSlot from, LayoutNode to) {
        return chainCellsInto(from, to, new ArrayList<>());
    }

    /**
     * The end slot maps to the other node's end slot; any other cell slot is cast to a column slot
     * and mapped by index path.
     */
    static LayoutNode.CellSlot chainCellsInto(LayoutNode.CellSlot from, LayoutNode to, List colCache) {
        if (from instanceof LayoutNode.EndSlot) {
            return to.getEndSlot();
        }
        return chainColumnsInto((LayoutNode.ColumnSlot) from, to, colCache);
    }

    /**
     * A fresh list serves as scratch.
     */
    static LayoutNode.RowSlot chainRows(LayoutNode.RowSlot from, LayoutNode to) {
        return chainRowsInto(from, to, new ArrayList<>());
    }

    /**
     * Row counterpart of chainColumnsInto: records top and its ancestor rows, then descends
     * through to's end slot by the same row indices from the outermost level in.
     */
    static LayoutNode.RowSlot chainRowsInto(LayoutNode.RowSlot from, LayoutNode to, List rowCache) {
        rowCache.clear();
        rowCache.add(from);
        LayoutNode.RowCellSlot currentSlot = from.getParent();
        while (currentSlot instanceof LayoutNode.RowSlot) {
            LayoutNode.RowSlot rowSlot = (LayoutNode.RowSlot) currentSlot;
            rowCache.add(rowSlot);
            currentSlot = rowSlot.getParent();
        }

        currentSlot = to.getEndSlot();
        ListIterator iter = rowCache.listIterator(rowCache.size());
        while (iter.hasPrevious()) {
            LayoutNode.RowSlot rowSlot = (LayoutNode.RowSlot) iter.previous();
            currentSlot = currentSlot.getRow(rowSlot.getIndex());
        }
        return (LayoutNode.RowSlot) currentSlot;
    }

    static LayoutNode.RowCellSlot chainRowCells(LayoutNode.RowCellSlot from, LayoutNode to) {
        return chainRowCellsInto(from, to, new ArrayList<>());
    }

    /**
     * The end slot maps to the end slot; any other row cell slot is cast to a row slot and mapped
     * by index path.
     */
    static LayoutNode.RowCellSlot chainRowCellsInto(LayoutNode.RowCellSlot from, LayoutNode to, List rowCache) {
        if (from instanceof LayoutNode.EndSlot) {
            return to.getEndSlot();
        }
        return chainRowsInto((LayoutNode.RowSlot) from, to, rowCache);
    }

    /**
     * Unwraps one proxy level only; any other shape, including null, is returned unchanged.
     */
    static Shape resolveShape(Sheet model, Node modelNode) {
        Shape shape = model.getShape(modelNode);
        if (shape instanceof ProxyShape) {
            return ((ProxyShape) shape).getDelegate();
        }
        return shape;
    }

    /**
     * Hit test that descends into nested content.
     */
    static Hit findPoint(Locator loc, double x, double y) {
        return findPointIn(loc, x, y, true);
    }

    /**
     * Passes the coordinates and recurse flag to the locator's hit tester and returns its result.
     */
    static Hit findPointIn(Locator loc, double x, double y, boolean recurse) {
        return loc.getHitTester().hitTest(x, y, -1, recurse);
    }


    /**
     * Horizontal reads the left edge, vertical the top edge.
     */
    private static double startOf(Rectangle2D b, boolean horizontal) {
        return horizontal ? b.getX() : b.getY();
    }

    /**
     * Horizontal reads the right edge, vertical the bottom edge.
     */
    private static double endOf(Rectangle2D b, boolean horizontal) {
        return horizontal ? b.getMaxX() : b.getMaxY();
    }

    /**
     * The far edge of a shape along the axis: right edge horizontally, bottom edge vertically.
     */
    private static double extentOf(Shape s, boolean horizontal) {
        return horizontal ? s.getX() + s.getWidth() : s.getY() + s.getHeight();
    }

    /**
     * relayoutSegments calls this only when newToFixed is set, which happens only after an
     * instanceof check, so the cast matches the axis.
     */
    private static Rectangle2D boundsOf(Object slot, boolean horizontal) {
        return horizontal ? ((LayoutNode.ColumnSlot) slot).getBounds() : ((LayoutNode.RowSlot) slot).getBounds();
    }

    /**
     * Builds a band from pos of the given size along the axis, keeping b's extent on the other
     * axis.
     */
    private static Rectangle2D rectOf(Rectangle2D b, double pos, double size, boolean horizontal) {
        return horizontal
                ? new Rectangle2D.Double(pos, b.getY(), size, b.getHeight())
                : new Rectangle2D.Double(b.getX(), pos, b.getWidth(), size);
    }
}
