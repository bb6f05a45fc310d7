/*
 * Checks the two lines of talk on stage 11, each brought by a select, and the move on to 9. It
 * also checks that select on stage 23 starts track 4 and that track 0 is the last started once
 * stage 24 is reached.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StoryTest extends Host {

    @Test
    public void talkOn11CatOn23MusicOn24() throws Exception {
        newGame();
        clearBoard();
        toStage4();
        key('1');
        waitStage(11);
        // Of the four selects on 11, this first one leaves play on the stage.
        key(SELECT);
        assertEquals(11, stage());
        key(SELECT);
        assertEquals("The old man says the clockmaker climbed the tower.", firstLine());
        key(SELECT);
        assertEquals("He says the tower stands across the river.", firstLine());
        key(SELECT);
        waitStage(9);

        key('1');
        waitStage(23);
        final Vector music = music();
        key(SELECT);
        assertEquals(new Integer(4), music.elementAt(0));
        assertEquals(4, num("screenMode"));
        waitStage(24);
        assertEquals(new Integer(0), music.lastElement());
    }
}
