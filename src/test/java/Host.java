import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Assert;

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
        Assert.assertEquals(2, canvas.midletMode);
        Assert.assertTrue(num("introStep") < 4);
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
        for (int i = 0; i < 1200 && canvas.midletMode != mode; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** Picks New game in the main menu and waits through the chapter title for stage 0. */
    static void newGame() throws Exception {
        startAtMenu();
        key(SELECT);
        waitMode(7);
        waitStage(0);
    }

    static int stage() throws Exception {
        return num("currentStageId");
    }

    /** Waits until the stage is loaded and play has come back to it. */
    static void waitStage(final int id) throws Exception {
        for (int i = 0; i < 1200 && (stage() != id || canvas.midletMode != 0 || Boolean.TRUE.equals(get("pendingTransition"))); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Holds the direction keys until the cursor of the board or hotspot view is near (x, y). */
    static void moveCursor(final int x, final int y) throws Exception {
        for (int i = 0; i < 60; i++) {
            final int dx = x - num("cursorX");
            final int dy = y - num("cursorY");
            final int dist = Math.max(Math.abs(dx), Math.abs(dy));
            if (dist <= 3) {
                return;
            }
            final int code = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            hold(code, dist > 50 ? 1500 : dist > 15 ? 700 : 100);
        }
    }

    /** Slides the item strip to the given slot. */
    static void slideTo(final int slot) throws Exception {
        while (num("selectedSlotIndex") != slot) {
            key(num("selectedSlotIndex") < slot ? RIGHT : LEFT);
            Thread.sleep(700);
        }
    }

    /** From stage 0: the board on stage 1 (the key at its centre, then the feather), on to stage 2. */
    static void clearBoard() throws Exception {
        key('2');
        waitStage(1);
        key(SELECT);
        moveCursor(158, 29);
        key(SELECT);
        Thread.sleep(300);
        key(SELECT);
        waitStage(2);
    }

    /** From stage 2: the key on the door, the feather on stage 3's single hotspot, on to stage 4. */
    static void toStage4() throws Exception {
        slideTo(1);
        key(SELECT);
        moveCursor(130, 60);
        key(SELECT);
        key(SELECT);
        waitStage(3);
        slideTo(1);
        key(SELECT);
        waitStage(4);
    }

    /** From stage 4: on to stage 11, where the fourth key release lets the game go on to 9. */
    static void toStage9() throws Exception {
        key('1');
        waitStage(11);
        for (int i = 0; i < 4; i++) {
            key(SELECT);
        }
        waitStage(9);
    }

    /** From stage 9: chapter 2 begins on stage 32. */
    static void toStage32() throws Exception {
        key('4');
        waitMode(7);
        waitStage(32);
    }

    /** New game, then the shortest way through chapter 1 into chapter 2 on stage 32. */
    static void toChapter2() throws Exception {
        newGame();
        clearBoard();
        toStage4();
        toStage9();
        toStage32();
    }

    /** From stage 32: the pebble on the board of 33, on to 37. */
    static void toStage37() throws Exception {
        key(SELECT);
        waitStage(33);
        key(SELECT);
        Thread.sleep(300);
        key(SELECT);
        waitStage(37);
    }

    /** From stage 32: through 37, where the pebble is thrown, on to 39. */
    static void toStage39() throws Exception {
        toStage37();
        slideTo(num("slotCount") - 1);
        key(SELECT);
        waitStage(39);
    }

    /** From stage 39: over the stones to 40, where a card opens the way to chapter 3 on 43. */
    static void toStage43() throws Exception {
        key('1');
        waitStage(40);
        slideTo(1);
        key(SELECT);
        key(SELECT);
        waitMode(7);
        waitStage(43);
    }

    /** From stage 43: the fixed sequence, then item 13 on the clockwork of 44, on to 45. */
    static void toStage45() throws Exception {
        key(SELECT);
        waitStage(44);
        moveCursor(40, 60);
        key(SELECT);
        key(SELECT);
        waitStage(45);
    }

    /** Puts players that log their starts in place of the game's five tracks. */
    static Vector music() {
        final Vector log = new Vector();
        canvas.soundManager.players.removeAllElements();
        for (int i = 0; i < 5; i++) {
            canvas.soundManager.players.addElement(player(log, i));
        }
        return log;
    }

    /** A player that logs the track number when it is started. */
    static Player player(final Vector log, final int track) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                new InvocationHandler() {
                    public Object invoke(final Object proxy, final Method method, final Object[] args) {
                        if (method.getName().equals("start")) {
                            log.addElement(new Integer(track));
                        }
                        return null;
                    }
                });
    }

    static short[] slot(final int index) throws Exception {
        return ((short[][]) get("slots"))[index];
    }

    static String firstLine() throws Exception {
        return (String) ((Vector) get("textLines")).elementAt(0);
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
