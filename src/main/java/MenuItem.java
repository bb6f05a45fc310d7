/*
 * A node of a menu tree. Each item keeps its parent and an ordered Vector of children. addChild
 * creates a child that is linked back to this item.
 */
import java.util.Vector;

public final class MenuItem {

    int id;
    MenuItem parent;
    Vector children;
    String label;

    public MenuItem() {
        this.children = new Vector(1, 1);
        parent = null;
    }

    public final void addChild(final int id, final String label) {
        final MenuItem child = new MenuItem();
        child.id = id;
        child.label = label;
        child.parent = this;
        children.addElement(child);
    }
}
