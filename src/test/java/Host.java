import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host, in this JVM, and presses keys
 * on its canvas as the host does. Surefire gives every test class a JVM of its own.
 */
public abstract class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6;

    static GameMIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet with a JAD holding the build's MIDlet-Version, and waits for its canvas. */
    static void start() throws Exception {
        final File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        final FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-1: Program,,GameMIDlet\n"
                + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
        out.close();
        Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 100 && (midlet == null || midlet.canvas == null); i++) {
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            Thread.sleep(100);
        }
        canvas = midlet.canvas;
    }

    /** Starts the MIDlet and skips the intro to the main menu with a key. */
    static void startAtMenu() throws Exception {
        start();
        waitMode(6);
        key(SELECT);
        // The key, not the end of the intro, brings the menu.
        org.junit.Assert.assertEquals(2, canvas.midletMode);
        org.junit.Assert.assertTrue(num("creditsStep") < 4);
        Thread.sleep(300);
    }

    /** Presses and releases a key, then waits until the game has taken both and can take more. */
    static void key(final int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(300);
        while (midlet.running && (canvas.pressCooldown > 0 || canvas.releaseCooldown > 0)) {
            Thread.sleep(50);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(final int code, final long millis) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(millis);
        canvas.keyReleased(code);
        Thread.sleep(300);
    }

    static void waitMode(final int mode) throws Exception {
        for (int i = 0; i < 300 && canvas.midletMode != mode; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    static Object get(final String name) throws Exception {
        final Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int num(final String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static String label(final String menu) throws Exception {
        return ((Menu) get(menu)).current.label;
    }
}
