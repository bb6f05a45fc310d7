/*
 * Uses a SoundManager without the MIDlet. A missing resource loads as -1 and adds no player,
 * numbers outside the player list start nothing, and no track starts while sound is disabled.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class SoundManagerTest {

    @Test
    public void missingTracksOutOfRangeNumbersAndDisabledSoundPlayNothing() {
        final SoundManager sound = new SoundManager(true);
        assertEquals(-1, sound.load("/missing.mid", "audio/midi"));
        assertEquals(0, sound.players.size());
        final Vector log = new Vector();
        sound.players.addElement(Host.player(log, 0));
        sound.players.addElement(Host.player(log, 1));

        // Of these three calls only track 1 lies within the two players.
        sound.play(1, 120);
        sound.play(-1, 120);
        sound.play(2, 120);
        assertEquals("[1]", log.toString());
        sound.enabled = false;
        sound.play(0, 120);
        assertEquals("[1]", log.toString());
    }
}
