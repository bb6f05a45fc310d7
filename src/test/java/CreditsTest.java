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
    }
}
