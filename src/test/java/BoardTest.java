/*
 * Drives the board on stage 1 with the cursor: hovering names an item, select on the shell shows
 * linked text and on the others takes the item, and the feather closes the board into text. It
 * then visits stage 20 from 9 twice and checks that the second visit shows the repeat text and
 * leads back to 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest extends Host {

    /**
     * Looks up the hovered item's name in itemNames by hoverItemId, or returns null when no hover
     * is active, so assertions compare plain strings.
     */
    static String hovered() throws Exception {
        return Boolean.TRUE.equals(get("hoverActive")) ? ((String[]) get("itemNames"))[num("hoverItemId")] : null;
    }

    @Test
    public void cursorHoverTakeLinkedTextCloseAndForcedChoice() throws Exception {
        newGame();
        key('2');
        waitStage(1);
        assertEquals(1, num("screenMode"));
        assertEquals("Key", hovered());

        // Held right, the cursor gains speed.
        final int x0 = num("cursorX");
        canvas.keyPressed(RIGHT);
        Thread.sleep(700);
        final int x1 = num("cursorX");
        Thread.sleep(700);
        final int x2 = num("cursorX");
        canvas.keyReleased(RIGHT);
        Thread.sleep(300);
        // Compares two 700 ms distances: x2 - x1 larger than x1 - x0 shows that the step grows
        // while the key stays down, not merely that the cursor moves.
        assertTrue(x0 + " " + x1 + " " + x2, x1 > x0 && x2 - x1 > x1 - x0);

        moveCursor(20, 70);
        assertEquals("Shell", hovered());
        key(SELECT);
        assertEquals("Under the shell lies a note: the key opens the back door.", firstLine());
        assertEquals(1, num("slotCount"));

        moveCursor(88, 58);
        key(SELECT);
        assertEquals(2, num("slotCount"));
        assertEquals(4, slot(1)[0]);
        assertEquals(1, num("screenMode"));

        moveCursor(158, 29);
        assertEquals("Feather", hovered());
        key(SELECT);
        assertEquals(9, slot(2)[0]);
        assertEquals(0, num("screenMode"));
        assertEquals("You have what you need. Go to the back door.", firstLine());

        key(SELECT);
        waitStage(2);
        toStage4();
        toStage9();
        key('2');
        waitStage(20);
        key(SELECT);
        assertEquals(0, num("screenMode"));
        key(SELECT);
        waitStage(9);
        key('2');
        waitStage(20);
        assertEquals(0, num("screenMode"));
        assertEquals("You have been here before. Go back to the square.", firstLine());
        key(SELECT);
        waitStage(9);
        assertEquals(9, stage());
    }
}
