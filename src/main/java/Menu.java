/*
 * Holds a tree of MenuItems under root, with current marking the selected item among its parent's
 * children. navigate moves current between siblings with wrap-around, goes into or out of
 * submenus, and returns the selected item's id when an action is wanted. paint draws current's
 * siblings as a vertical list, or in state 1 only the current label.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Menu {

    GameCanvas game;
    int scrollY = 0;
    int selectX = 0;
    int selectY = 0;
    int itemHeight = 0;
    int itemWidth;
    int itemX;
    int state = 0;
    MenuItem root;
    MenuItem current;

    public Menu(final GameCanvas game) {
        this.itemWidth = 0;
        this.itemX = 0;
        this.root = new MenuItem();
        this.current = null;
        this.game = game;
    }

    // return non-zero if some action needs to be taken
    public final int navigate(final int command) {
        MenuItem parent;
        int i;

        // Nothing happens until a caller sets current to an item that has a parent.
        if (current == null) {
            return 0;
        }

        // Previous
        if (command == 1) {
            // Previous wraps around: from index 0, i becomes -1 and is reset to the last index, so
            // with 3 siblings it becomes 2.
            parent = current.parent;
            i = parent.children.indexOf(current);
            i--;
            if (i == -1) {
                i = parent.children.size() - 1;
            }
            current = (MenuItem) parent.children.elementAt(i);
        }

        // Next
        if (command == 0) {
            parent = current.parent;
            i = parent.children.indexOf(current);
            i++;
            // Next wraps around: with 3 siblings, index 2 becomes 3 and is reset to 0.
            if (i == parent.children.size()) {
                i = 0;
            }
            current = (MenuItem) parent.children.elementAt(i);
        }

        // On select, id -1 goes back, id 1 opens a submenu, and any other id is returned to the
        // caller.
        if (command == 2) {
            // back
            if (current.id == -1) {
                // current becomes the parent item, and if there is no parent the application
                // exits.
                current = current.parent;
                if (current == null) {
                    System.exit(0);
                }
                return 0;
            }

            // Enter submenu
            if (current.id == 1) {
                // The submenu must have at least one child, and its first child becomes selected.
                current = (MenuItem) current.children.elementAt(0);
                return 0;
            }

            // An item with id 0 would be indistinguishable from plain movement, since both return
            // 0.
            return current.id;
        }

        return 0;
    }

    public final void paint(final Graphics g, final int anchor) {
        int y = scrollY;
        // The clip is fixed at 176 by 220 pixels, and x 88 is the horizontal centre of that width.
        g.setClip(0, 0, 176, 220);
        g.setColor(0xfffffe);
        if (state == 1) {
            g.setColor(0, 150, 150);
            g.fillRect(0, y + selectY, 176, itemHeight);
            g.setColor(255, 255, 0);
            g.drawString("< " + current.label + " >", 88, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Each row is drawn 19 pixels below the previous one, starting at scrollY. The selection
        // box is offset by selectX and selectY from its row.
        final Enumeration children = current.parent.children.elements();
        MenuItem child;
        while (children.hasMoreElements()) {
            child = (MenuItem) children.nextElement();
            if (child == current) {
                g.setColor(0xff1010);
                g.drawRect(selectX, y + selectY, itemWidth, itemHeight);
                game.drawOutlinedText(g, child.label, itemX, y, anchor, 0xff1010, 0xffbbbb);
            } else {
                g.setColor(0xfffffe);
                game.drawOutlinedText(g, child.label, itemX, y, anchor, 1, 0xbbbbbb);
            }
            y = y + 19;
        }
    }
}
