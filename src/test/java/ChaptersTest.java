/*
 * Plays from chapter 1 into chapters 2, 3 and 4. At each title screen it checks the chapter
 * number, its name, the track that starts, and the items the strip holds afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ChaptersTest extends Host {

    /**
     * Chapter names sit in the text table from entry 32 on, so chapter n is at 31 + n. The last
     * element of music is the track started most recently.
     */
    static void assertTitle(final int chapter, final String name, final int track, final Vector music) throws Exception {
        assertEquals(7, canvas.midletMode);
        assertEquals(chapter, num("chapterIndex"));
        assertEquals(name, canvas.textTable[31 + chapter]);
        assertEquals(new Integer(track), music.lastElement());
    }

    @Test
    public void titlesMusicAndItemsOfChapters2To4() throws Exception {
        newGame();
        clearBoard();
        toStage4();
        toStage9();
        final Vector music = music();
        assertEquals(13, slot(0)[0]);
        key('4');
        waitMode(7);
        assertTitle(2, "The river", 1, music);
        assertEquals(1, num("slotCount"));
        assertEquals(5, slot(0)[0]);
        waitStage(32);

        toStage39();
        key('1');
        waitStage(40);
        assertEquals(5, num("slotCount"));
        assertEquals(14, slot(1)[0]);
        assertEquals(12, slot(4)[0]);
        // Slot 4 of the five lies past the visible strip, so sliding to it must scroll the strip
        // sideways.
        slideTo(4);
        assertTrue(num("scrollOffsetX") > 0);
        key(SELECT);
        key(SELECT);
        waitMode(7);
        assertTitle(3, "The tower", 2, music);
        assertEquals(0, num("slotCount"));
        waitStage(43);

        key(SELECT);
        waitStage(44);
        assertEquals(1, num("slotCount"));
        assertEquals(13, slot(0)[0]);
        moveCursor(40, 60);
        key(SELECT);
        key(SELECT);
        waitStage(45);
        Thread.sleep(1000);
        key(SELECT);
        waitMode(7);
        assertTitle(4, "Noon", 3, music);
    }
}
