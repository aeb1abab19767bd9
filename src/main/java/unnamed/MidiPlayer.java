/*
 * Wraps one MIDI Player for a resource under "/main", so path "/main.mid" loads "/main/main.mid".
 * The constructor realizes, sets the loop count and prefetches. If any step fails the trace is
 * printed, and player may be null or only partly ready. play, rewind and close act on that player,
 * and close leaves it null.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    public Player player;

    public MidiPlayer(final String path, final int loopCount) {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/main" + path), "audio/midi");
            this.player.realize();
            // A loop count of -1 repeats without end, which Sprite passes for every track.
            this.player.setLoopCount(loopCount);
            this.player.prefetch();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void play() {
        // The level is read from GameController.music on each call. At 0 the level is applied but
        // playback doesn't start.
        final int volume = GameController.music.getVolume();
        this.setVolume(volume);
        if (volume == 0) {
            return;
        }
        try {
            this.player.start();
        }
        catch (Exception ex) {}
    }

    public final void rewind() {
        try {
            // A running player is stopped before seeking to 0.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
        }
        catch (MediaException ex) {}
    }

    /**
     * VolumeControl levels run from 0 to 100.
     */
    private void setVolume(final int level) {
        final VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        volumeControl.setLevel(level);
    }

    /**
     * The player is stopped, deallocated and closed in that order before being dropped.
     */
    public final void close() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
