/*
 * Checks that retrying from stage 38 restores chapter 2's start as this game entered it. After the
 * plain route that start holds one item. After quitting to the menu and replaying with the feather
 * kept, it holds two items with the feather first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterTwoRetryTest extends Host {

    @Test
    public void retryOn38ReturnsToThisGamesChapter2Snapshot() throws Exception {
        toChapter2();
        toStage39();
        key('2');
        waitStage(38);
        key(SELECT);
        // The same mode 3 screen as game over appears, with the retry option already selected.
        assertEquals(3, canvas.midletMode);
        assertEquals("Retry chapter 2", firstLine());
        assertEquals(Boolean.TRUE, get("retrySelected"));
        key(SELECT);
        waitMode(7);
        assertEquals(2, num("chapterIndex"));
        waitStage(32);
        assertEquals(1, num("slotCount"));
        assertEquals(5, slot(0)[0]);
        toStage39();
        assertEquals(39, stage());

        // Quit to the menu; the next game takes its own snapshot, here with the feather kept by
        // the bonus, and its retry brings that back.
        key('2');
        waitStage(38);
        key(SELECT);
        // UP moves the choice off retry, so the next select returns to the menu, mode 2, instead.
        key(UP);
        key(SELECT);
        waitMode(2);
        key(SELECT);
        waitMode(7);
        waitStage(0);
        clearBoard();
        slideTo(2);
        key(SELECT);
        moveCursor(40, 60);
        key(SELECT);
        key(SELECT);
        toStage4();
        toStage9();
        toStage32();
        assertEquals(2, num("slotCount"));
        toStage39();
        key('2');
        waitStage(38);
        key(SELECT);
        key(SELECT);
        waitMode(7);
        waitStage(32);
        assertEquals(2, num("slotCount"));
        assertEquals(9, slot(0)[0]);
    }
}
