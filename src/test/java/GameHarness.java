import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and sends its canvas keys as the host would.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), so each starts the game once.
 */
public abstract class GameHarness {
    /**
     * Negative codes for the direction, fire and soft keys; digit keys are sent as their
     * characters, as in tap('8').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Milliseconds; every hold and settling wait is a multiple of it.
     */
    static final int TICK = 60;
    /**
     * Positions in the main menu's list, CONTINUE being 0, so MENU_WAP is "MORE GAMES".
     */
    static final int MENU_START = 1, MENU_OPTIONS = 2, MENU_HELP = 3, MENU_ABOUT = 4, MENU_WAP = 5, MENU_EXIT = 6;
    /**
     * Positions in the pause menu: CONTINUE, OPTIONS, HELP, EXIT.
     */
    static final int PAUSE_HELP = 2, PAUSE_EXIT = 3;

    /** the splash images seen while the game started, and how long the logo screen stood */
    static final Vector splashes = new Vector();
    static long logoMillis;
    /** the colour behind the first splash (res.dat's ProvColor) */
    static int providerColor;

    static {
        // The host runs on its own thread, and the statics the tests read are those of the game it
        // started in this JVM; records live only in memory.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
            }
        });
        // Daemon, so the JVM can end after the tests although the host never returns.
        host.setDaemon(true);
        host.start();
        long logoStart = 0;
        long end = System.currentTimeMillis() + 30000;
        // Polls every 10 ms, for up to 30 s, until state 1 (the menu), keeping each distinct
        // splash image.
        while (GameCanvas2.gameState != 1 && System.currentTimeMillis() < end) {
            Object splash = GameCanvas2.splashImage;
            // Checked before the splash is added, so the colour is the one behind the first
            // splash.
            if (splash != null && splashes.isEmpty()) providerColor = GameCanvas2.providerColor;
            if (splash != null && !splashes.contains(splash)) splashes.addElement(splash);
            // The logo time runs from the first poll that sees state 0 until state 1.
            if (GameCanvas2.gameState == 0 && logoStart == 0) logoStart = System.currentTimeMillis();
            sleep(10);
        }
        logoMillis = System.currentTimeMillis() - logoStart;
        waitForMenu();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried before the clock, so one that already holds passes even with no
        // time left.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " in state " + GameCanvas2.gameState + "/" + MenuScreen.screenId
                    + "/" + MenuScreen.menuIndex, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /**
     * Keys go straight to the canvas from the test thread.
     */
    static void press(int code) { Main.instance.canvas.keyPressed(code); }

    static void release(int code) { Main.instance.canvas.keyReleased(code); }

    static void hold(int code, long millis) {
        press(code);
        sleep(millis);
        release(code);
        // Three ticks after the release, so the game sees it before the next key.
        sleep(3 * TICK);
    }

    static void tap(int code) { hold(code, 2 * TICK); }

    static void waitForMenu() {
        waitFor("the main menu", () -> GameCanvas2.gameState == 1 && MenuScreen.screenId == 1
                && MenuScreen.menuItems != null && MenuScreen.backgroundImage != null, 15000);
        sleep(5 * TICK);
    }

    /** picks item i of the menu on show, from its top */
    static void choose(int i) {
        // Climbs to the top first, so `i` counts from item 0 whatever was selected; each tap must
        // move exactly one item.
        for (int k = MenuScreen.selectedIndex; k > 0; k--) tap(UP);
        for (int k = 0; k < i; k++) tap(DOWN);
        tap(FIRE);
    }

    /** back to the main menu's first page from wherever the game is */
    static void toMainMenu() {
        // State 11 is the PKEY screen, 4 is play, 10 the pause menu.
        if (GameCanvas2.gameState == 11) tap(FIRE);
        if (LevelManager.showingFinalText) tap(FIRE);
        if (GameCanvas2.gameState == 4) {
            tap(SOFT_LEFT);
            waitFor("the pause menu", () -> GameCanvas2.gameState == 10, 3000);
        }
        // FIRE leaves a pause sub-screen, then EXIT returns to the main menu.
        if (GameCanvas2.gameState == 10) {
            while (MenuScreen.menuIndex != 0) tap(FIRE);
            choose(PAUSE_EXIT);
            waitForMenu();
        }
        while (MenuScreen.menuIndex != 0) {
            // Screens 1 (options) and 3 (the WAP question) leave by their second item; the others
            // by FIRE.
            if (MenuScreen.menuIndex == 1) choose(1); else if (MenuScreen.menuIndex == 3) choose(1); else tap(FIRE);
        }
        while (MenuScreen.selectedIndex > 0) tap(UP);
    }

    /** from the main menu: Start or Continue, through the loading bar and the PKEY screen, into play */
    static void play(int item) {
        toMainMenu();
        choose(item);
        // Up to 15 s, as the loading bar comes first.
        waitFor("the PKEY screen", () -> GameCanvas2.gameState == 11, 15000);
        tap(FIRE);
        waitFor("play", () -> GameCanvas2.gameState == 4, 3000);
        sleep(3 * TICK);
    }

    /** the live monsters of the stage, nearest to the hero first */
    static Vector monsters() {
        Vector all = new Vector();
        for (int c = 0; c < LevelManager.bucketCount; c++) {
            // A monster spanning several columns is in each of them, hence the contains check;
            // flag 64 marks a hidden one.
            Vector column = LevelManager.buckets[1][c];
            for (int i = 0; i < column.size(); i++) {
                Monster m = (Monster) column.elementAt(i);
                if (!all.contains(m) && (m.stateFlags & 64) == 0) all.addElement(m);
            }
        }
        return all;
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Only record 1 is read; an empty store gives null.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void setRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // Record 1 is the first ever added to the store, so this writes the record that `record`
        // reads.
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length); else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /**
     * For the tests of single rules: stops the game's loop where it stands (in the main menu) and
     * sets stage `stage` up as GameCanvas2.startLevel does for a new game.
     */
    static void loadStage(int stage) {
        // Stops the loop, then waits three ticks so a pass already running can finish before the
        // state is rebuilt.
        GameCanvas2.paused = true;
        sleep(3 * TICK);
        GameState.resetState();
        GameState.stageIndex = (byte) stage;
        GameState.forwardFlag = 1;
        GameState.setActorState(true);
        // loadLevel returns false for a stage beyond the table.
        assertTrue(LevelManager.loadLevel((byte) 0, (byte) stage));
        LevelManager.setViewSize((short) GameView.screenWidth, (short) GameView.screenHeight);
        LevelManager.updateCamera();
    }

    /** starts the MIDlet again in the same host, as the launcher does after an exit */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMenu();
    }
}
