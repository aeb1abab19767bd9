/*
 * Controls background music. It owns at most one MidiPlayer, remembers the track name last asked
 * for, and keeps the level as byte 0 of a two-byte record stored as record 1 of "sd2_music" via
 * RecordStoreUtil. Each switch closes the old player before creating a new one. A level of 0 makes
 * playBattleMusic and replayCurrent do nothing, and makes applyVolume release the player. Changes
 * from volumeUp, volumeDown and setVolume reach storage through saveVolume.
 */
package unnamed;

public final class Sprite {
    private MidiPlayer player;
    private String currentTrack;
    private byte[] volume = new byte[2];

    public final int getVolume() {
        return (this.volume[0]);
    }

    public final void setVolume(final int level) {
        this.volume[0] = (byte)level;
    }

    /**
     * A null or empty track stops the music and releases the player, but currentTrack is kept, so
     * replayCurrent can restart it later.
     */
    public final void playTrack(final String track) {
        if (track == null || track.equals("")) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
                System.gc();
            }
            return;
        }
        // Asking for the track already playing does nothing, so this can be called every frame
        // without restarting it. A track that was stopped (no player) is started again.
        if (!track.equals(this.currentTrack) || this.player == null) {
            this.currentTrack = track;
            if (this.player != null) {
                this.player.close();
                this.player = null;
                System.gc();
            }
            if (this.player == null) {
                this.player = new MidiPlayer(track, -1);
            }
            if (this.player != null) {
                this.player.play();
            }
        }
    }

    public final void resetPlayback() {
        if (this.player != null) {
            this.player.rewind();
            this.player.play();
        }
    }

    /**
     * Steps down by 25 and wraps from 0 to 100: 25 goes to 0, and 0 goes to -25 and then 100.
     */
    public final void volumeDown() {
        if (this.volume[0] >= 0) {
            this.volume[0] = (byte)(this.volume[0] - 25);
        }
        if (this.volume[0] < 0) {
            this.volume[0] = 100;
        }
    }

    /**
     * Steps up by 25 and wraps past 100 to 0: 100 becomes 125, which still fits in a byte, and
     * then 0.
     */
    public final void volumeUp() {
        if (this.volume[0] <= 100) {
            this.volume[0] = (byte)(this.volume[0] + 25);
        }
        if (this.volume[0] > 100) {
            this.volume[0] = 0;
        }
    }

    public final void restartAndSave() {
        if (this.player != null) {
            this.player.rewind();
            this.player.play();
            this.saveVolume();
        }
    }

    /**
     * A stored record replaces the whole array. With none, level 0 is stored as a new record.
     */
    public final void loadVolume() {
        final byte[] storedVolume = RecordStoreUtil.loadRecord("sd2_music", 1);
        if (storedVolume != null) {
            this.volume = storedVolume;
            return;
        }
        this.volume[0] = 0;
        RecordStoreUtil.saveRecord("sd2_music", this.volume);
    }

    public final void saveVolume() {
        RecordStoreUtil.updateRecord("sd2_music", 1, this.volume);
    }

    /**
     * Starts the theme without checking the level. MidiPlayer.play still applies the level and
     * skips starting at 0.
     */
    public final void playMainTheme() {
        this.releasePlayer();
        this.player = new MidiPlayer("/main.mid", -1);
        this.player.play();
        this.currentTrack = "/main.mid";
    }

    /**
     * currentTrack isn't changed, so a later replayCurrent starts the track that was set before
     * the battle.
     */
    public final void playBattleMusic(final boolean boss) {
        if (this.volume[0] != 0) {
            this.releasePlayer();
            if (boss) {
                this.player = new MidiPlayer("/ftboss.mid", -1);
            } else {
                this.player = new MidiPlayer("/ft.mid", -1);
            }
            this.player.play();
        }
    }

    public final void replayCurrent() {
        if (this.volume[0] != 0) {
            this.releasePlayer();
            this.player = new MidiPlayer(this.currentTrack, -1);
            this.player.play();
        }
    }

    public final void rewindCurrent() {
        if (this.player != null) {
            this.player.rewind();
        }
    }

    public final void stopAndRelease() {
        if (this.player != null) {
            this.player.rewind();
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Enabling restores the stored level, raising 0 to 50 without saving it; with no record it
     * stores 50. Disabling sets 0 and stores it only when the store has no records, so an existing
     * record keeps its level.
     */
    public final void setMusicEnabled(final boolean enabled) {
        if (enabled) {
            final byte[] storedVolume = RecordStoreUtil.loadRecord("sd2_music", 1);
            if (storedVolume != null) {
                this.volume = storedVolume;
                if (this.volume[0] == 0) {
                    this.volume[0] = 50;
                }
                return;
            }
            this.volume[0] = 50;
            RecordStoreUtil.saveRecord("sd2_music", this.volume);
            return;
        }
        this.volume[0] = 0;
        if (RecordStoreUtil.countRecords("sd2_music") <= 0) {
            RecordStoreUtil.saveRecord("sd2_music", this.volume);
        }
    }

    public final void releasePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void applyVolume() {
        // Level 0 releases the player. Above 0 the level is applied to the playing track, or the
        // current track is started again if nothing is playing. The level is then saved.
        if (this.volume[0] == 0) {
            this.releasePlayer();
        } else if (this.player == null) {
            this.replayCurrent();
        } else {
            this.player.play();
        }
        this.saveVolume();
    }
}
