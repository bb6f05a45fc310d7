/*
 * Reaches game over on stage 7 from stage 4 and checks its two options. The retry line is
 * preselected, moves with UP and DOWN, and starts a new game at stage 0. The other option leads
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends Host {

    @Test
    public void twoOptionsRestartOrMainMenu() throws Exception {
        newGame();
        clearBoard();
        toStage4();
        key('2');
        waitStage(7);
        key(SELECT);
        assertEquals(3, canvas.midletMode);
        assertEquals("Game over", canvas.textTable[37]);
        // After a paint the block holds the lower text of this stage.
        assertEquals("Start a new game", firstLine());
        assertEquals("Back to the menu", canvas.textTable[0]);
        assertEquals(Boolean.TRUE, get("retrySelected"));
        key(DOWN);
        assertEquals(Boolean.FALSE, get("retrySelected"));
        key(UP);
        assertEquals(Boolean.TRUE, get("retrySelected"));

        // The lower option restarts the game.
        key(SELECT);
        waitMode(7);
        waitStage(0);
        // A new game starts with one item, so the board must be cleared again before the second
        // run.
        assertEquals(1, num("slotCount"));

        clearBoard();
        toStage4();
        key('2');
        waitStage(7);
        key(SELECT);
        key(UP);
        key(SELECT);
        waitMode(2);
        assertEquals(2, canvas.midletMode);
    }
}
