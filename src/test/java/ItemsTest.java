import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest extends Host {

    @Test
    public void stripHotspotsBonusAndJump() throws Exception {
        newGame();
        clearBoard();
        assertEquals(2, num("screenMode"));
        key(LEFT);
        assertEquals(0, num("selectedSlotIndex"));
        slideTo(2);
        slideTo(1);
        assertEquals(1, num("selectedSlotIndex"));

        // The key on the window: nothing happens, and select returns to the items.
        key(SELECT);
        assertEquals(3, num("screenMode"));
        moveCursor(40, 60);
        key(SELECT);
        assertEquals(0, num("screenMode"));
        assertEquals("Nothing happens.", firstLine());
        key(SELECT);
        assertEquals(2, num("screenMode"));

        // The feather arms the bonus.
        slideTo(2);
        key(SELECT);
        key(SELECT);
        assertEquals(Boolean.TRUE, get("bonusArmed"));
        key(SELECT);
        assertEquals(2, num("screenMode"));

        // The key on the door moves on; the bonus is spent in place of the key.
        slideTo(1);
        key(SELECT);
        moveCursor(130, 60);
        key(SELECT);
        assertEquals("The key turns and the back door opens.", firstLine());
        key(SELECT);
        waitStage(3);
        assertEquals(3, num("slotCount"));
        assertEquals(1, slot(0)[2]);
        assertEquals(1, slot(0)[3]);

        // Stage 3 has a single hotspot: the key resolves at once, is used up, and the animation
        // grants item 5 before stage 4.
        slideTo(1);
        key(SELECT);
        assertTrue(num("screenMode") == 4 || stage() == 4);
        waitStage(4);
        assertEquals(3, num("slotCount"));
        assertEquals(9, slot(1)[0]);
        assertEquals(5, slot(2)[0]);
    }
}
