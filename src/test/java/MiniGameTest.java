/*
 * Throws item 0 on stage 37 and checks that only that item is removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGameTest extends Host {

    @Test
    public void itemZeroIsThrownOn37() throws Exception {
        toChapter2();
        toStage37();
        assertEquals(2, num("slotCount"));
        slideTo(1);
        assertEquals(0, slot(1)[0]);
        key(SELECT);
        // The throw may already be over when this runs, so either mode 9 or stage 39 passes.
        assertTrue(canvas.midletMode == 9 || stage() == 39);
        waitStage(39);
        // The thrown item is the one used up.
        assertEquals(1, num("slotCount"));
        assertEquals(5, slot(0)[0]);
    }
}
