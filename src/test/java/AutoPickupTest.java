/*
 * Plays the shortest route to stage 45 and checks that its two items land in the strip by
 * themselves and that the stage text follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoPickupTest extends Host {

    @Test
    public void boardOn45TakesItsObjectsByItself() throws Exception {
        toChapter2();
        toStage39();
        toStage43();
        toStage45();
        assertEquals(2, num("slotCount"));
        assertEquals(6, slot(0)[0]);
        assertEquals(7, slot(1)[0]);
        assertEquals(0, num("screenMode"));
        assertEquals("The clock strikes. Go down to the square.", firstLine());
    }
}
