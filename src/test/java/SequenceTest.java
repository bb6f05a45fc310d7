/*
 * On stage 43, checks that frames /g0 to /g21 are loaded and that the sequence in mode 8 shows
 * segments 0 to 15 in order. It then checks that item 13 used through the cursor on stage 44 leads
 * to 45.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SequenceTest extends Host {

    @Test
    public void fixedSequenceThenCursorAndItem13On44() throws Exception {
        toChapter2();
        toStage39();
        toStage43();
        final Image[] frames = (Image[]) get("frameImages");
        for (int i = 0; i < 22; i++) {
            assertNotNull("/g" + i, frames[i]);
        }
        key(SELECT);
        final Vector segments = new Vector();
        // Polls every 50 ms and records each new segment once, so the list holds the order of
        // first sightings.
        while (canvas.midletMode == 8) {
            final Integer segment = new Integer(num("sequenceSegment"));
            if (!segments.contains(segment)) {
                segments.addElement(segment);
            }
            Thread.sleep(50);
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]", segments.toString());
        waitStage(44);
        assertEquals(3, num("screenMode"));
        moveCursor(40, 60);
        key(SELECT);
        assertEquals("The hands move again.", firstLine());
        key(SELECT);
        waitStage(45);
        assertEquals(45, stage());
    }
}
