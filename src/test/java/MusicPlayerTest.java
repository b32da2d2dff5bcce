/*
 * Builds MusicPlayer objects over lists of track paths and checks the players array, which is
 * indexed by track number. preload loads the named indexes, releases the others and keeps a Player
 * that is already loaded. play starts a track only while sound is enabled and no other track is
 * playing, which stopCurrent ends.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** MusicPlayer: which tracks a preload keeps, and a track that plays is not cut by another. */
public class MusicPlayerTest extends GameHarness {

    @Test
    public void preloadKeepsOnlyTheNamedTracks() {
        MusicPlayer music = new MusicPlayer(new String[] {"/menu", "/palash", "/topor"});
        music.preload(new int[] {0, 1});
        Player palash = music.players[1];
        assertNotNull(music.players[0]);
        assertNotNull(palash);
        assertNull(music.players[2]);
        // Preloading 1 and 2 drops track 0 and keeps the very same Player object for track 1.
        music.preload(new int[] {1, 2});
        assertNull(music.players[0]);
        assertSame(palash, music.players[1]);
        assertNotNull(music.players[2]);
    }

    @Test
    public void aPlayingTrackIsNotCutAndSilenceMeansSilence() {
        MusicPlayer music = new MusicPlayer(new String[] {"/menu", "/palash"});
        music.preload(new int[] {0, 1});
        MusicPlayer.soundEnabled = false;
        music.play(0, -1);
        assertNotEquals(Player.STARTED, music.players[0].getState());
        MusicPlayer.soundEnabled = true;
        music.play(0, -1);
        assertEquals(Player.STARTED, music.players[0].getState());
        // Track 0 is still playing, so track 1 does not start and track 0 goes on.
        music.play(1, 1);
        assertNotEquals(Player.STARTED, music.players[1].getState());
        assertEquals(Player.STARTED, music.players[0].getState());
        music.stopCurrent();
        assertNotEquals(Player.STARTED, music.players[0].getState());
        music.play(1, 1);
        assertEquals(Player.STARTED, music.players[1].getState());
        // soundEnabled is static, so it is switched off again for the tests that follow.
        MusicPlayer.soundEnabled = false;
    }
}
