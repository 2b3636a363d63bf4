/*
 * Plays the sound effects with one Mobile Media API player for each entry index of the open pack,
 * built from that entry's WAV bytes. load makes room in the table for the index, and play restarts
 * a player only while GameCanvas.soundOn is set. setVolume stores a single level and applies it to
 * every loaded player, and load applies it to each new player. pauseAll records which players were
 * running and stops them, so that resumeAll, called after it, restarts only those.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound effects, through the Mobile Media API. A machine without audio only stays silent:
 * every failure of a player is dropped.
 */
public final class Sound {

    private static Player[] players = new Player[0];
    private static boolean[] wasPlaying = new boolean[0];
    private static int volume = 100;

    // sound entry i of the open pack, played count times on each play
    public static void load(int i, int count) {
        // Grows the table to i + 1 and keeps the loaded players, so loading entry 4 into a table
        // of 2 leaves slots 2 and 3 null; wasPlaying starts over with every flag false.
        if (i >= players.length) {
            Player[] grown = new Player[i + 1];
            System.arraycopy(players, 0, grown, 0, players.length);
            players = grown;
            wasPlaying = new boolean[i + 1];
        }
        try {
            byte[] data = Resources.loadEntry(i, ".wav");
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.setLoopCount(count);
            players[i] = player;
            applyVolume(player);
        } catch (Exception e) {
            // A failed load leaves the slot null, which play and applyVolume skip.
            players[i] = null;
        }
    }

    public static void play(int i) {
        if (!GameCanvas.soundOn || i >= players.length || players[i] == null) {
            return;
        }
        try {
            // The player is stopped and rewound first, so a sound that is still playing starts
            // again from its beginning.
            players[i].stop();
            players[i].setMediaTime(0);
            players[i].start();
        } catch (Exception e) {
        }
    }

    // 0 to 100; 0 turns the sound off
    public static void setVolume(int percent) {
        volume = percent;
        // Any level above 0 turns the sound back on for play.
        GameCanvas.soundOn = percent > 0;
        for (int i = 0; i < players.length; i++) {
            applyVolume(players[i]);
        }
    }

    private static void applyVolume(Player player) {
        if (player == null) {
            return;
        }
        // A player that has no volume control keeps its own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public static void pauseAll() {
        for (int i = 0; i < players.length; i++) {
            // Every flag is written, false ones included, so an earlier pause cannot make
            // resumeAll restart a player.
            wasPlaying[i] = players[i] != null && players[i].getState() == Player.STARTED;
            if (wasPlaying[i]) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void resumeAll() {
        for (int i = 0; i < players.length; i++) {
            if (wasPlaying[i]) {
                wasPlaying[i] = false;
                try {
                    players[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
