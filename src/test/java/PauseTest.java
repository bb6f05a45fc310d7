/*
 * Pauses a game with the left soft key and again by hiding the canvas behind another screen. It
 * checks that resume keeps the selected tab and starts track 0, and that the music toggle changes
 * both labels. It also checks that the pause menu can quit to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends Host {

    @Test
    public void softKeyOrHidingPausesResumeMusicToggleAndMainMenu() throws Exception {
        newGame();
        key(RIGHT);
        final Vector music = music();
        key(SOFT_LEFT);
        assertEquals(1, canvas.midletMode);
        assertEquals("Resume", label("pauseMenu"));
        key(SELECT);
        assertEquals(0, canvas.midletMode);
        assertEquals(1, num("selectedIndex"));
        assertEquals(new Integer(0), music.lastElement());

        // Showing a Form and then the canvas again hides and reshows it, and that alone must bring
        // up the pause menu in mode 1.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        Thread.sleep(500);
        Display.getDisplay(midlet).setCurrent(canvas);
        Thread.sleep(500);
        assertEquals(1, canvas.midletMode);

        key(DOWN);
        key(DOWN);
        assertEquals("Music: on", label("pauseMenu"));
        key(SELECT);
        assertEquals("Music: off", label("pauseMenu"));
        assertEquals("Music: off", ((MenuItem) get("musicMenuItem")).label);

        key(UP);
        key(SELECT);
        assertEquals("Yes", label("pauseMenu"));
        key(SELECT);
        waitMode(2);
        assertEquals(2, canvas.midletMode);
    }
}
