/*
 * Checks that the main menu wraps from its first item up to Exit, that Options opens a submenu
 * whose Return comes back to Options, and that No in the Exit submenu stays at the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends Host {

    @Test
    public void movesWrapAndOpensSubmenus() throws Exception {
        startAtMenu();
        key(DOWN);
        assertEquals("Options", label("mainMenu"));
        key(UP);
        key(UP);
        assertEquals("Exit", label("mainMenu"));
        key(DOWN);
        assertEquals("New game", label("mainMenu"));

        key(DOWN);
        key(SELECT);
        assertEquals("Music: on", label("mainMenu"));
        key(DOWN);
        assertEquals("Return", label("mainMenu"));
        key(SELECT);
        assertEquals("Options", label("mainMenu"));

        // From Options, the first UP reaches New game and the second wraps to Exit.
        key(UP);
        key(UP);
        key(SELECT);
        assertEquals("Yes", label("mainMenu"));
        key(DOWN);
        assertEquals("No", label("mainMenu"));
        key(SELECT);
        assertEquals("Exit", label("mainMenu"));
        assertEquals(2, canvas.midletMode);
    }
}
