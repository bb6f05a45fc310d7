/*
 * Sets up the application: on its first start it creates a GameCanvas, shows it and runs it on its
 * own thread. quit clears running and then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameCanvas canvas = null;
    boolean running = true;

    protected final void destroyApp(boolean unconditional) {
        ;
    }

    public final void quit() {
        running = false;
        notifyDestroyed();
    }

    protected final void pauseApp() {
        ;
    }

    protected final void startApp() {
        try {
            // A screen that is already current means startApp is resuming after a pause, so the
            // existing canvas and thread are kept.
            if (Display.getDisplay(this).getCurrent() == null) {
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            }
        } catch (final Exception ignored) {
            notifyDestroyed();
        }
    }
}
