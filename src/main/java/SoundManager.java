/*
 * Loads audio resources into realized Players kept in a Vector, and a track number is a player's
 * index in it. load returns that index or -1. play stops every player, then starts the requested
 * one if sound is enabled and the index is in range. stopAll stops and deallocates each player in
 * turn.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {

    boolean enabled;
    Vector players;

    public SoundManager(final boolean active) {
        this.enabled = active;
        this.players = new Vector();
    }

    // returns -1 if the sound could not be loaded
    // otherwise it's successful and you get the track number back
    public final int load(final String sound, final String mime) {
        // The size is taken before adding, so it equals the new player's index. Failed loads add
        // nothing, so track numbers stay consecutive.
        int trackNumber = this.players.size();
        Player player = null;
        InputStream stream = null;

        try {
            if ((stream = getClass().getResourceAsStream(sound)) == null) {
                return -1;
            }

            player = Manager.createPlayer(stream, mime);
            player.realize();

            this.players.addElement(player);
        } catch (final Exception ignored) {
            // Nothing keeps a player that failed, so it and its stream are released here.
            if (player != null) {
                player.close();
            }
            try {
                stream.close();
            } catch (final Exception alreadyClosed) {
            }
            return -1;
        }

        return trackNumber;
    }

    public final void play(final int trackNumber, final int loopCount) {
        Player player = null;

        // Stopping everything first keeps at most one track playing. It runs even when sound is
        // disabled, so a play call while disabled still silences playback.
        stopAll();
        if (!enabled) {
            return;
        }

        if (trackNumber < 0) {
            return;
        }

        if (trackNumber >= players.size()) {
            return;
        }

        try {
            if ((player = (Player) players.elementAt(trackNumber)) != null) {
                // The player has just been stopped, so setLoopCount is allowed. In MMAPI, -1 loops
                // forever and 1 plays once.
                player.setLoopCount(loopCount);
                player.start();
            }
        } catch (final Exception ignored) {
        }
    }

    public final void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            this.stopPlayer(i);
        }
    }

    private void stopPlayer(final int trackNumber) {
        Player player = null;
        // -1 is the value load returns for a failed sound, so it is ignored here.
        if (trackNumber == -1) {
            return;
        }

        if (trackNumber >= players.size()) {
            return;
        }

        try {
            if ((player = (Player) players.elementAt(trackNumber)) != null) {
                player.stop();
                // deallocate releases the player's prefetched resources, and a later start
                // acquires them again.
                player.deallocate();
            }
        } catch (final Exception ignored) {
        }
    }
}
