/*
 * Starts a new game and checks that the chapter 1 title shows for about three seconds before stage
 * 0's text. It then checks the two tabs wrapping with LEFT and RIGHT, line scrolling, a numbered
 * choice with its return, and a short mode 45 before stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NewGameTest extends Host {

    @Test
    public void titleThenStageTextWithTabsRowsAndScrolling() throws Exception {
        startAtMenu();
        key(SELECT);
        waitMode(7);
        final long shown = System.currentTimeMillis();
        assertEquals("Chapter 1", canvas.textTable[31] + num("chapterIndex"));
        assertEquals("The clock", canvas.textTable[32]);
        waitStage(0);
        final long titleTime = System.currentTimeMillis() - shown;
        assertTrue(titleTime + " ms", titleTime > 2500 && titleTime < 4500);
        assertEquals(2, ((Vector) get("textLines")).size());
        assertTrue(firstLine().startsWith("The square is empty"));

        key(RIGHT);
        assertEquals(1, num("selectedIndex"));
        key(RIGHT);
        assertEquals(0, num("selectedIndex"));
        key(LEFT);
        assertEquals(1, num("selectedIndex"));
        key(LEFT);
        assertEquals(0, num("selectedIndex"));

        // The first row is longer than the four lines of the block.
        key(DOWN);
        key(DOWN);
        // Each DOWN moves the text by 16, so two give 32 and one UP returns to 16.
        assertEquals(32, num("scrollPosition"));
        key(UP);
        assertEquals(16, num("scrollPosition"));

        key('1');
        assertEquals("A notice on the clock says: closed for repairs.", firstLine());
        key(SELECT);
        assertTrue(firstLine().startsWith("The square is empty"));

        // The key is sent without key's waits because mode 45 must be caught while it lasts;
        // polling every 10 ms for up to a second finds it.
        canvas.keyPressed('2');
        canvas.keyReleased('2');
        boolean footer = false;
        for (int i = 0; i < 100 && !footer; i++) {
            footer = canvas.midletMode == 45;
            Thread.sleep(10);
        }
        assertTrue(footer);
        waitStage(1);
        assertEquals(1, stage());
    }
}
