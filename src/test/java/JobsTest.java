/*
 * Plays the game through the running MIDlet, as its user would, one test for each job: startup,
 * the menus, sound, help, about, the WAP link, exit, the cheat, walking, fighting, death, pickups,
 * the stage ends, pausing and the res.dat settings. NAME_ASCENDING makes the jobs run in number
 * order on the one game that GameHarness started. Each job first returns to the main menu
 * (toMainMenu or play) and then drives the game with the harness's key taps and waits. Jobs 05 and
 * 09 end the MIDlet and start it again, and later jobs rely on that restart.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test a job of the game, played through the running MIDlet with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHarness {

    @Test
    public void job01_startShowsTheSplashesTheLogoScreenThenTheMenuWithItsTrack() {
        // The harness gathered these while waiting for gameState 1: four distinct splash images,
        // and the time the logo screen stood before the menu.
        assertEquals(4, splashes.size());
        assertTrue("logo screen stood " + logoMillis + " ms", logoMillis >= 2500);
        // The menu's music player is created some time after the menu appears, hence the wait
        // rather than a plain check.
        waitFor("the menu's track", () -> GameCanvas2.sounds.players[0] != null, 10000);
    }

    @Test
    public void job02_mainMenuMovesWithUpDownAndSelectsWithFireOrSoftKey() {
        toMainMenu();
        assertArrayEquals(new String[] {"CONTINUE", "START", "OPTIONS", "HELP", "ABOUT", "MORE GAMES", "EXIT"},
                MenuScreen.menuItems[0]);
        // From the top, '8' and then DOWN each move one item down (0 to 2); '2' moves one up.
        tap('8');
        tap(DOWN);
        assertEquals(2, MenuScreen.selectedIndex);
        tap('2');
        assertEquals(1, MenuScreen.selectedIndex);
        tap(DOWN);
        tap(DOWN);
        // Two DOWNs reach HELP (1 to 3); the right soft key selects it just as FIRE does, opening
        // page 2.
        tap(SOFT_RIGHT);
        assertEquals(2, MenuScreen.menuIndex);
        tap(FIRE);
        assertEquals(0, MenuScreen.menuIndex);
        // Leaving the help page restores the selection on HELP instead of resetting it to the top.
        assertEquals(MENU_HELP, MenuScreen.selectedIndex);
    }

    @Test
    public void job03_startPlaysStageZeroAndSavesIt() throws Exception {
        // A non-zero save is planted first, so that the asserted all-zero record proves Start
        // wrote a fresh one.
        setRecord("hsv3", new byte[] {2, 1, 1, 1});
        play(MENU_START);
        assertEquals(0, GameState.stageIndex);
        assertEquals(64, LevelManager.mapWidth);
        assertArrayEquals(new byte[] {0, 0, 0, 0}, record("hsv3"));
    }

    @Test
    public void job04_continueBringsBackTheSavedStageAndWeapons() throws Exception {
        setRecord("hsv3", new byte[] {1, 2, 2, 3});
        // Item 0, CONTINUE, loads the planted record: stage 1, two weapons, weapon 2 with icon 3,
        // standing actor 20.
        play(0);
        assertEquals(1, GameState.stageIndex);
        assertEquals(50, LevelManager.mapWidth);
        assertEquals(2, GameState.maxWeapon);
        assertEquals(2, GameState.weaponIndex);
        assertEquals(3, GameState.weaponIcon);
        assertEquals(20, GameState.currentActorIndex);
    }

    @Test
    public void job05_optionsTurnTheSoundOnAndItStaysOnAcrossARestart() {
        toMainMenu();
        // Sound is forced off so the toggle below turns it on, whatever an earlier run left
        // behind.
        MusicPlayer.soundEnabled = false;
        choose(MENU_OPTIONS);
        assertEquals("SOUND OFF", MenuScreen.menuItems[1][0]);
        tap(FIRE);
        assertTrue(MusicPlayer.soundEnabled);
        assertEquals("SOUND ON", MenuScreen.menuItems[1][0]);
        // 400 is the MIDP Player.STARTED state: turning sound on starts the menu track.
        assertEquals(400, GameCanvas2.sounds.players[0].getState());
        choose(1);
        choose(MENU_EXIT);
        waitFor("the MIDlet to end", () -> Main.instance.canvas.gameThread == null, 5000);
        // Cleared in memory after the exit, so the true read after restart can only come from the
        // stored setting.
        MusicPlayer.soundEnabled = false;
        restart();
        assertTrue(MusicPlayer.soundEnabled);
        choose(MENU_OPTIONS);
        tap(FIRE);
        assertFalse(MusicPlayer.soundEnabled);
        // Turns sound off again and leaves the options page, so later jobs start from the main
        // menu.
        choose(1);
    }

    @Test
    public void job06_helpScrollsAndGoesBack() {
        toMainMenu();
        choose(MENU_HELP);
        assertEquals(2, MenuScreen.menuIndex);
        assertEquals("HOW TO PLAY", MenuScreen.textLines.elementAt(0));
        // The text must be longer than the lines on show, or DOWN would have nothing to scroll.
        assertTrue(MenuScreen.textLines.size() > MenuScreen.visibleLines);
        tap(DOWN);
        int scrolled = MenuScreen.textScrollOffset;
        assertTrue(scrolled > 0);
        tap('2');
        // '2' scrolls back up just as it moves up in the menu.
        assertTrue(MenuScreen.textScrollOffset < scrolled);
        tap(FIRE);
        assertEquals(0, MenuScreen.menuIndex);
        assertEquals(MENU_HELP, MenuScreen.selectedIndex);
    }

    @Test
    public void job07_aboutEndsWithTheVersion() {
        toMainMenu();
        choose(MENU_ABOUT);
        assertEquals(4, MenuScreen.menuIndex);
        assertEquals("VERSION " + GameCanvas2.version, MenuScreen.textLines.lastElement());
        tap(FIRE);
        assertEquals(MENU_ABOUT, MenuScreen.selectedIndex);
    }

    @Test
    public void job08_wapLinkAsksAndYesHandsTheUrlToTheHost() {
        toMainMenu();
        choose(MENU_WAP);
        assertEquals(3, MenuScreen.menuIndex);
        // The link first asks for confirmation on page 3; item 1 declines and returns to the main
        // menu.
        assertEquals("OPEN THE WAP SITE?", MenuScreen.message);
        choose(1);
        assertEquals(0, MenuScreen.menuIndex);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The headless host writes the URL it is asked to open to System.out, so output is
        // captured here and restored in the finally block, even when the wait fails.
        System.setOut(new PrintStream(seen, true));
        try {
            choose(MENU_WAP);
            choose(0);
            waitFor("the host's URL message", () -> seen.toString().contains("http://localhost/"), 3000);
        } finally {
            System.setOut(out);
        }
        assertEquals(0, MenuScreen.menuIndex);
        assertEquals(MENU_WAP, MenuScreen.selectedIndex);
        // Opening the link leaves the game running on the main menu, with WAP still selected.
        assertEquals(1, GameCanvas2.gameState);
    }

    @Test
    public void job09_exitEndsTheMidlet() {
        toMainMenu();
        Main midlet = Main.instance;
        choose(MENU_EXIT);
        // The bridge stops reporting this MIDlet once exit has gone through, and its game thread
        // is cleared.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNull(midlet.canvas.gameThread);
        restart();
        // restart builds a new Main, so later jobs work on Main.instance and not on a saved
        // reference.
        assertNotSame(midlet, Main.instance);
    }

    @Test
    public void job10_cheatCodeTogglesGodMode() {
        toMainMenu();
        boolean before = GameCanvas2.godMode;
        // Typing the code on the main menu flips the cheat and opens page 5; DOWN leaves that page
        // in place and FIRE closes it.
        for (char c : "86674339".toCharArray()) tap(c);
        assertEquals(!before, GameCanvas2.godMode);
        assertEquals(5, MenuScreen.menuIndex);
        tap(DOWN);
        assertEquals(5, MenuScreen.menuIndex);
        tap(FIRE);
        // Typing the code a second time flips the cheat back, so later jobs see it as it was
        // before.
        for (char c : "86674339".toCharArray()) tap(c);
        assertEquals(before, GameCanvas2.godMode);
    }

    @Test
    public void job11_walkingMovesTheHeroTheCameraAndTheDecor() {
        play(MENU_START);
        // The first decor actor of column 3: counting changes in its sprite's sequence during the
        // walk shows it is animated.
        Actor decor = (Actor) LevelManager.actorBuckets[3].elementAt(0);
        int x = GameState.scrollX;
        int frames = 0;
        press(RIGHT);
        // Holds RIGHT for 40 ticks, sampling the decor's frame once a tick.
        for (int i = 0; i < 40; i++) {
            int sequence = decor.sprite.sequence;
            sleep(TICK);
            if (decor.sprite.sequence != sequence) frames++;
        }
        release(RIGHT);
        sleep(3 * TICK);
        // Forty ticks of walking move the hero more than 30 pixels and pull the camera off 0.
        assertTrue(GameState.scrollX > x + 30);
        assertTrue(LevelManager.cameraX > 0);
        assertTrue(frames > 0);
        x = GameState.scrollX;
        hold(LEFT, 10 * TICK);
        assertTrue(GameState.scrollX < x);
    }

    /** strikes with the key until a blow lands; returns the health the monster lost */
    static int strike(Monster m, int key, long hold) {
        // A blow can miss, for example when the monster is out of reach; each try holds the key
        // and then waits up to a second for health to change, and the test fails after eight
        // misses.
        for (int tries = 0; tries < 8; tries++) {
            int health = m.health;
            hold(key, hold);
            long end = System.currentTimeMillis() + 1000;
            while (m.health == health && System.currentTimeMillis() < end) sleep(10);
            if (m.health != health) return health - m.health;
        }
        fail("no blow landed");
        return 0;
    }

    static Monster nearZombie() {
        play(MENU_START);
        // Monsters come nearest the hero first; if the nearest isn't the zombie, type 1, the next
        // one is used.
        Monster zombie = (Monster) monsters().elementAt(0);
        if (zombie.type != 1) zombie = (Monster) monsters().elementAt(1);
        Monster m = zombie;
        // Waits until the zombie has walked to within 30 pixels of the hero, into reach of a
        // strike.
        waitFor("the zombie to come up", () -> m.posX - GameState.scrollX <= 30, 10000);
        return m;
    }

    @Test
    public void job12_strikesHurtChargeAndKillAndTheMonsterComesBack() {
        Monster zombie = nearZombie();
        GameState.gaugeValue = 100;
        // A plain FIRE blow takes 10; UP takes 10 + 70 * 10 / 100 = 17.
        assertEquals(10, strike(zombie, FIRE, 2 * TICK));
        assertEquals(17, strike(zombie, UP, 2 * TICK));
        int charge = 0;
        while (zombie.state != 2) {
            // A 40-tick hold builds charge, and each blow must match (10 + charge) plus 70 percent
            // of that; e.g. charge 5 gives 15 + 10 = 25.
            int lost = strike(zombie, UP, 40 * TICK);
            int power = 10 + Math.max(GameState.strikeCharge, 0);
            assertEquals(power + 70 * power / 100, lost);
            charge = Math.max(charge, GameState.strikeCharge);
        }
        assertTrue(charge > 0);
        // The blood flash after the killing blow shows only when that blow was charged.
        assertEquals(GameState.strikeCharge > 0, zombie.hitFlash);
        waitFor("the zombie to come back", () -> zombie.attempt == 1 && zombie.state == 0, 5000);
        // The zombie comes back on its first return, in state 0 with 50 health and no flash.
        assertEquals(50, zombie.health);
        assertFalse(zombie.hitFlash);
    }

    @Test
    public void job13_monstersHurtTheHeroWhoDiesAndComesBackAtTheStageStart() {
        Monster zombie = nearZombie();
        waitFor("a blow from the zombie", () -> GameState.gaugeValue < 100, 10000);
        // After a first blow shows the zombie fights back, a gauge of 5 lets its next blow kill
        // the hero.
        GameState.gaugeValue = 5;
        waitFor("the hero's death", () -> GameState.dead, 10000);
        // Moves the dead hero so that his return to the start is visible: 33 health, back at x 16.
        GameState.scrollX = 100;
        waitFor("the hero to come back", () -> !GameState.dead, 10000);
        assertEquals(33, GameState.gaugeValue);
        assertEquals(16, GameState.scrollX);
    }

    @Test
    public void job14_walkingOverAWeaponTakesItAndTheKeysCycleThem() {
        play(MENU_START);
        Entity palash = (Entity) LevelManager.buckets[0][0].elementAt(0);
        // Stage 0's first item is the palash, action type 17; walking right reaches it within five
        // seconds.
        assertEquals(17, palash.actionType);
        press(RIGHT);
        waitFor("the palash", () -> !palash.active, 5000);
        release(RIGHT);
        sleep(3 * TICK);
        assertEquals(1, GameState.maxWeapon);
        assertEquals(1, GameState.weaponIndex);
        assertEquals(1, GameState.weaponIcon);
        // '0' cycles the weapon from 1 back to 0 with icon 0; DOWN cycles it forward to 1 with
        // actor 12.
        tap('0');
        assertEquals(0, GameState.weaponIndex);
        assertEquals(0, GameState.weaponIcon);
        tap(DOWN);
        assertEquals(1, GameState.weaponIndex);
        assertEquals(12, GameState.currentActorIndex);
    }

    static void walkTo(int x, int stage) {
        // Puts the hero near the stage's end and walks right until the stage index changes or the
        // final text is up.
        GameState.scrollX = x;
        press(RIGHT);
        waitFor("the end of stage " + stage, () -> GameState.stageIndex != stage || LevelManager.showingFinalText, 10000);
        release(RIGHT);
    }

    @Test
    public void job15_stagesEndAtTheExitOrTheMapEndSaveAndTheLastShowsTheFinalText() throws Exception {
        play(MENU_START);
        walkTo(740, 0);
        waitFor("stage 1", () -> GameCanvas2.gameState == 11, 10000);
        assertEquals(1, GameState.stageIndex);
        // Each stage end saves: the record's first byte becomes 1 and then 2, while the PKEY
        // screen (state 11) waits for FIRE.
        assertEquals(1, record("hsv3")[0]);
        tap(FIRE);
        walkTo(740, 1);
        waitFor("stage 2", () -> GameCanvas2.gameState == 11, 10000);
        assertEquals(2, record("hsv3")[0]);
        tap(FIRE);
        walkTo(700, 2);
        // The last stage has no next one; its end shows the final text, and FIRE from there
        // returns to the main menu.
        waitFor("the final text", () -> LevelManager.textScreenShown, 3000);
        assertEquals("THE LAST MONSTER IS DOWN.", MenuScreen.textLines.elementAt(0));
        tap(FIRE);
        waitForMenu();
        assertFalse(LevelManager.showingFinalText);
    }

    @Test
    public void job16_softKeyOrTheHostPausesPlayIntoTheInGameMenu() {
        play(MENU_START);
        tap(SOFT_RIGHT);
        // SOFT_RIGHT pauses play into state 10, whose menu has four items of its own.
        assertEquals(10, GameCanvas2.gameState);
        assertArrayEquals(new String[] {"CONTINUE", "OPTIONS", "HELP", "EXIT"}, MenuScreen.menuItems[0]);
        choose(PAUSE_HELP);
        assertEquals(2, MenuScreen.menuIndex);
        tap(FIRE);
        choose(0);
        waitFor("play", () -> GameCanvas2.gameState == 4, 3000);
        // The host's pause and resume, like the soft key, leave the game on the pause menu, not
        // back in play.
        Main.instance.pauseApp();
        sleep(5 * TICK);
        Main.instance.startApp();
        waitFor("the pause menu", () -> GameCanvas2.gameState == 10, 3000);
        choose(PAUSE_EXIT);
        waitForMenu();
    }

    @Test
    public void job17_settingsComeFromResDat() {
        // These values come from res.dat as the game read it; providerColor was captured by the
        // harness behind the first splash.
        assertEquals("SOUND ON", GameCanvas2.sonText);
        assertEquals("PRESS ANY KEY", GameCanvas2.pkeyText);
        assertEquals(3355443, providerColor);
        assertEquals(-6, GameView.softKeyLeft);
        assertEquals(-7, GameView.softKeyRight);
        assertEquals(0, GameView.flags);
        assertEquals("http://localhost/", GameCanvas2.wapUrl);
        assertTrue(MenuScreen.continueEnabled);
        assertTrue(LevelManager.textFileName.startsWith("THE LAST MONSTER"));
    }
}
