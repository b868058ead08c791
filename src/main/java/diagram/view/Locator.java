/*
 * Locates things on one sheet for a view: the entry point for hit tests at view coordinates.
 */
package diagram.view;

/**
 * The view and the sheet share coordinates, so the hit tester works on them directly.
 */
public class Locator {

    /** The tester for the located sheet. */
    private final HitTester hitTester;

    public Locator(Sheet sheet) {
        this.hitTester = new HitTester(sheet);
    }

    public HitTester getHitTester() {
        return hitTester;
    }
}
