/*
 * Opens help from the menu and checks that holding DOWN keeps scrolling and releasing it stops. It
 * then checks that three seconds of UP return to the top and that the left soft key goes back to
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends Host {

    @Test
    public void showsHelpScrollsWhileHeldAndReturns() throws Exception {
        startAtMenu();
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals(4, canvas.midletMode);
        assertTrue(firstLine().startsWith("Help#How to play"));

        canvas.keyPressed(DOWN);
        Thread.sleep(800);
        // The 800 ms head start lets scrolling begin before the two readings are compared.
        final int held = num("scrollPosition");
        Thread.sleep(400);
        assertTrue(num("scrollPosition") > held && held > 0);
        canvas.keyReleased(DOWN);
        Thread.sleep(300);
        final int released = num("scrollPosition");
        Thread.sleep(400);
        assertEquals(released, num("scrollPosition"));

        hold(UP, 3000);
        assertEquals(0, num("scrollPosition"));

        key(SOFT_LEFT);
        assertEquals(2, canvas.midletMode);
    }
}
