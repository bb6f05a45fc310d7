/*
 * Watches start-up until the main menu, recording each mode seen and each introStep while mode 6
 * shows. It checks that the intro passes steps 0 to 4 and that the menu then appears without a
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest extends Host {

    @Test
    public void splashLoadsThenIntroLinesThenMainMenu() throws Exception {
        start();
        final Vector modes = new Vector();
        final Vector steps = new Vector();
        // 300 polls of 50 ms allow 15 seconds before the checks below run.
        for (int i = 0; i < 300 && canvas.midletMode != 2; i++) {
            final Integer mode = new Integer(canvas.midletMode);
            final Integer step = new Integer(num("introStep"));
            if (!modes.contains(mode)) {
                modes.addElement(mode);
            }
            if (canvas.midletMode == 6 && !steps.contains(step)) {
                steps.addElement(step);
            }
            Thread.sleep(50);
        }
        assertEquals(2, canvas.midletMode);
        assertTrue(modes.toString(), modes.indexOf(new Integer(6)) >= 0);
        assertEquals("[0, 1, 2, 3, 4]", steps.toString());
        // The four intro lines come from /static.
        assertEquals("Long ago, in a quiet town,", canvas.textTable[27]);
        assertEquals("You set out to find out.", canvas.textTable[30]);
        Thread.sleep(500);
        assertEquals("New game", label("mainMenu"));
    }
}
