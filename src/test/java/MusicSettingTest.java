/*
 * Toggles music twice from Options and checks the field, the label and the value a freshly built
 * canvas reads, so the setting must be stored each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicSettingTest extends Host {

    /** The setting that a new canvas, which the next start of the MIDlet builds, reads back. */
    static int settingOnNextStart() throws Exception {
        // Swaps the shared canvas field so num reads the new canvas, then restores it so later
        // keys still go to the running one.
        final GameCanvas running = canvas;
        canvas = new GameCanvas(midlet);
        final int setting = num("musicEnabled");
        canvas = running;
        return setting;
    }

    @Test
    public void toggleFlipsLabelAndIsReadBackOnNextStart() throws Exception {
        startAtMenu();
        key(DOWN);
        key(SELECT);
        key(SELECT);
        assertEquals(0, num("musicEnabled"));
        assertEquals("Music: off", label("mainMenu"));
        assertEquals(0, settingOnNextStart());

        key(SELECT);
        assertEquals(1, num("musicEnabled"));
        assertEquals("Music: on", label("mainMenu"));
        assertEquals(1, settingOnNextStart());
    }
}
