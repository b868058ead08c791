/*
 * Inner spacing of a layout slot: the space a column keeps free left and right of its child
 * columns, and a row above and below its child rows.
 */
package diagram.geom;

/**
 * Four plain distances; all start at 0.
 */
public class Margins {

    /** Space before the first child column. */
    public double left;

    /** Space after the last child column. */
    public double right;

    /** Space above the first child row. */
    public double top;

    /** Space below the last child row. */
    public double bottom;
}
