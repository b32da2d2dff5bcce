/*
 * Holds one media Player per track name and lets at most one be started at a time. preload closes
 * every player not listed and creates the listed ones from resources, play starts a preloaded
 * player only when soundEnabled is set and nothing is already playing, and stopCurrent stops the
 * started player and resets the loop count to 1.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * يجري فيها التعديلات الأساسيةوهي كالتالي
 * -فتح الموسيقى المخزنة في ذاكرة الهاتف)في برنامج الMIDlet)
 * -إشغال برنامج فتح الملف
 * -يخزن شريط الصوت
 */

public final class MusicPlayer {

    /**
     * Global switch read by play and by GameState.advanceStage.
     */
    public static boolean soundEnabled = false;

    /**
     * Player most recently started, or null after stopCurrent.
     */
    private Player currentPlayer;

    public Player[] players;

    private String[] trackNames;

    /**
     * Loop count for the next start; -1 loops until stopped under the Mobile Media API.
     */
    private int loopCount = 1;

    public MusicPlayer(final String[] trackNames) {
        this.players = new Player[trackNames.length];
        this.trackNames = trackNames;
    }

    /**
     * Tries the name with .mid, .amr, .wav and .mmf and the matching content type in order,
     * keeping the first player created; null when none succeeds, and play skips null players.
     */
    private Player createPlayer(final String name) {
        Player playerFromContent = null;
        final String[] mimeTypes = {
            "audio/midi",
            "audio/amr",
            "audio/x-wav",
            "audio/mmf"
        };
        final String[] extensions = {
            ".mid",
            ".amr",
            ".wav",
            ".mmf"
        };
        for (int i = 0; playerFromContent == null && i < mimeTypes.length; ++i) {
            final String mimeType = mimeTypes[i];
            try {
                playerFromContent = Manager.createPlayer(this.getClass().getResourceAsStream(name + extensions[i]), mimeType);
                playerFromContent.prefetch();
                playerFromContent.realize();
            }
            catch (Exception ex) {}
        }
        return playerFromContent;
    }

    private final boolean startPlayer(final Player player) {
        // 400 is Player.STARTED: while another track is playing, this one is not started.
        if (this.currentPlayer != null && this.currentPlayer.getState() == 400) {
            return false;
        }
        try {
            player.setLoopCount(this.loopCount);
            player.start();
            this.currentPlayer = player;
            return true;
        }
        catch (Exception ex) {
            // On a failed start the player is recorded and then stopped, leaving currentPlayer
            // null.
            this.currentPlayer = player;
            this.stopCurrent();
            return false;
        }
    }

    public final void play(final int index, final int loopCount) {
        if (MusicPlayer.soundEnabled && this.players[index] != null) {
            this.loopCount = loopCount;
            this.startPlayer(this.players[index]);
        }
    }

    /**
     * Stops the current track, then, e.g. with four tracks and indices {1}, closes and nulls
     * players 0, 2 and 3 and keeps or creates player 1.
     */
    public final void preload(final int[] indices) {
        this.stopCurrent();
        for (int i = 0; i < this.players.length; ++i) {
            boolean release = true;
            for (int j = 0; j < indices.length; ++j) {
                if (indices[j] == i) {
                    release = false;
                    break;
                }
            }
            if (release) {
                if (this.players[i] != null) {
                    try {
                        this.players[i].close();
                    }
                    catch (Exception ex) {}
                }
                this.players[i] = null;
            }
        }
        for (int k = 0; k < indices.length; ++k) {
            if (this.players[indices[k]] == null) {
                this.players[indices[k]] = this.createPlayer(this.trackNames[indices[k]]);
            }
        }
    }

    public final void stopCurrent() {
        if (this.currentPlayer != null) {
            this.loopCount = 1;
            if (this.currentPlayer.getState() == 400) {
                try {
                    this.currentPlayer.stop();
                }
                catch (Exception ex) {}
            }
            this.currentPlayer = null;
        }
    }
}
