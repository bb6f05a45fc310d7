/*
 * Plays through chapter 4 to stage 49 and the ending in mode 33. A picture wider than 176 pixels
 * comes first, select moves on to scrolling text, and the ending returns to the main menu by
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EndingTest extends Host {

    @Test
    public void pictureTextAndBackToTheMenu() throws Exception {
        toChapter2();
        toStage39();
        toStage43();
        toStage45();
        key(SELECT);
        waitMode(7);
        waitStage(49);
        key(SELECT);
        waitMode(33);
        assertTrue(((Image) get("backgroundImage")).getWidth() > 176);
        assertEquals(0, num("endingPhase"));
        // Select skips the picture.
        key(SELECT);
        assertEquals(1, num("endingPhase"));
        // Scrolling is shown by scrollPosition rising over one second.
        final int position = num("scrollPosition");
        Thread.sleep(1000);
        assertTrue(num("scrollPosition") > position);
        waitMode(2);
        assertEquals(2, canvas.midletMode);
    }
}
