/*
 * Walks from stage 9 to the button bar on stage 25 and presses each of its four buttons. It uses
 * items from the strip at 25 and 28 and checks the music started on the way to 29. It then leaves
 * 28 for stage 9 by its last button.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ButtonBarTest extends Host {

    /**
     * Steps the highlight one key at a time toward index, waiting 700 ms after each key so the
     * slide has finished before highlightIndex is read again, then selects it.
     */
    static void button(final int index) throws Exception {
        while (num("highlightIndex") != index) {
            key(num("highlightIndex") < index ? RIGHT : LEFT);
            Thread.sleep(700);
        }
        key(SELECT);
    }

    @Test
    public void textButtonsItemsButtonAndTheWayBackFrom28() throws Exception {
        newGame();
        clearBoard();
        toStage4();
        toStage9();
        key('1');
        waitStage(23);
        key(SELECT);
        waitStage(24);
        key('1');
        waitStage(25);
        assertEquals(5, num("screenMode"));
        button(0);
        assertEquals("You see the old gate.", firstLine());
        key(SELECT);
        button(1);
        assertEquals("The guard shrugs.", firstLine());
        key(SELECT);
        button(2);
        assertEquals("The gate must open somehow.", firstLine());
        key(SELECT);
        button(3);
        assertEquals(2, num("screenMode"));

        // The bread opens the gate; the bonus armed on stage 3 is spent in its place.
        slideTo(1);
        key(SELECT);
        key(SELECT);
        waitStage(28);
        assertEquals(5, num("screenMode"));
        assertEquals(2, num("slotCount"));
        button(3);
        assertEquals(2, num("screenMode"));
        slideTo(1);
        key(SELECT);
        assertEquals("The keeper takes it and waves you on.", firstLine());
        // The logging players go in just before the last select, so the log holds only what the
        // move to stage 29 starts, and its last entry must be track 0.
        final Vector music = music();
        key(SELECT);
        waitStage(29);
        assertEquals(1, num("slotCount"));
        assertEquals(new Integer(0), music.lastElement());

        key(SELECT);
        waitStage(28);
        // After the return to 28, text table entry 17 reads Leave, and button 3 takes play back to
        // stage 9.
        assertEquals("Leave", canvas.textTable[17]);
        button(3);
        waitStage(9);
        assertEquals(9, stage());
    }
}
