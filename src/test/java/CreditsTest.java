/*
 * Opens credits from the menu and checks that the version from the JAD sits between empty lines in
 * the wrapped text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest extends Host {

    @Test
    public void showsCreditsWithManifestVersion() throws Exception {
        startAtMenu();
        key(UP);
        key(UP);
        key(SELECT);
        assertEquals(5, canvas.midletMode);
        final String text = firstLine();
        assertTrue(text, text.indexOf("##v" + System.getProperty("midlet.version") + "##Made with care.") > 0);
        assertTrue(text, text.endsWith("The end."));
        // Each '#' ends a line, so "##" leaves an empty line around the version.
        Thread.sleep(300);
        // wrappedLines is filled by a paint, hence the wait above; the version line is found by
        // its content and its neighbours are checked.
        final java.util.Vector lines = (java.util.Vector) get("wrappedLines");
        final int version = lines.indexOf("v" + System.getProperty("midlet.version"));
        assertEquals("", lines.elementAt(version - 1));
        assertEquals("", lines.elementAt(version + 1));
        assertEquals("Made with care.", lines.elementAt(version + 2));
    }
}
