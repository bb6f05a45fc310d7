/*
 * Confirms Exit from the main menu and checks that the MIDlet stops running and is no longer
 * current. It also checks that store JRF opens with openForRead returning 1 and that its first
 * byte is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Host {

    @Test
    public void yesStoresTheSettingAndQuits() throws Exception {
        startAtMenu();
        key(UP);
        key(SELECT);
        assertEquals("Yes", label("mainMenu"));
        key(SELECT);
        Thread.sleep(500);
        assertFalse(midlet.running);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        final SaveStore store = new SaveStore("JRF");
        assertEquals(1, store.openForRead());
        assertEquals(1, store.readByte());
    }
}
