/*
 * Whether a group's structure may be changed. A locked layout node refuses slot edits; the layout
 * editor unlocks it for the length of one edit and locks it again afterwards.
 */
package diagram.view.hierarchy;

/**
 * A plain flag, unlocked unless set.
 */
public class LockState {

    /** True while edits are refused. */
    private boolean locked;

    public LockState(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
