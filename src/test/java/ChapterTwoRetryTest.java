import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterTwoRetryTest extends Host {

    @Test
    public void retryOn38ReturnsToTheChapter2Snapshot() throws Exception {
        toChapter2();
        toStage39();
        key('2');
        waitStage(38);
        key(SELECT);
        assertEquals(3, canvas.midletMode);
        assertEquals("Retry chapter 2", firstLine());
        assertEquals(Boolean.TRUE, get("pauseMenuOn"));
        key(SELECT);
        waitMode(7);
        assertEquals(2, num("chapterIndex"));
        waitStage(32);
        assertEquals(1, num("slotCount"));
        assertEquals(5, slot(0)[0]);
        toStage39();
        assertEquals(39, stage());
    }
}
