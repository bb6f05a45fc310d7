import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicSettingTest extends Host {

    @Test
    public void toggleFlipsLabelAndIsReadBackOnNextStart() throws Exception {
        startAtMenu();
        key(DOWN);
        key(SELECT);
        key(SELECT);
        assertEquals(0, num("musicEnabled"));
        assertEquals("Music: off", label("mainMenu"));

        // A new canvas is what the next start of the MIDlet builds.
        final GameCanvas restarted = new GameCanvas(midlet);
        canvas = restarted;
        assertEquals(0, num("musicEnabled"));
        canvas = midlet.canvas;

        key(SELECT);
        assertEquals(1, num("musicEnabled"));
        assertEquals("Music: on", label("mainMenu"));
        canvas = new GameCanvas(midlet);
        assertEquals(1, num("musicEnabled"));
    }
}
