/*
 * Tests GameState's rules directly, without keys, on a freshly loaded stage 0: damage and death,
 * respawn after 50 ticks, the gauge refill, cycling weapons, picking up items, the exit, the
 * strike's damage sums, the save record and the HUD bars. Each test calls the static methods and
 * then reads the static fields back. The game loop was stopped by loadStage, so only the calls
 * made here change the state.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The hero's rules: damage, the gauge, death and respawn, weapons, the strike's power, saves. */
public class GameStateTest extends GameHarness {

    @Before
    public void stageZero() {
        // The cheat is cleared before each test because several tests turn it on, and it changes
        // pickups, damage and loads.
        GameCanvas2.godMode = false;
        loadStage(0);
    }

    static Monster zombie() {
        // The first monster filed in column 1 of the monster layer on stage 0 is the zombie, type
        // 1.
        Monster m = (Monster) LevelManager.buckets[1][1].elementAt(0);
        assertEquals(1, m.type);
        // At 1000 health the zombie survives every strike in the power test, so each assert reads
        // a plain difference.
        m.health = 1000;
        return m;
    }

    @Test
    public void damageHurtsUnlessStrikingAndKillsAtZero() {
        GameState.damage(10);
        // From a full gauge, a hit of 10 leaves 90 and switches mode to 4 and the hero's actor to
        // 8.
        assertEquals(4, GameState.mode);
        assertEquals(8, GameState.currentActorIndex);
        assertEquals(90, GameState.gaugeValue);
        GameState.mode = 2;
        GameState.currentActorIndex = 4;
        GameState.damage(10);
        // With mode 2, the same hit still drains the gauge (90 to 80) but leaves both mode and
        // actor untouched.
        assertEquals(2, GameState.mode);
        assertEquals(4, GameState.currentActorIndex);
        assertEquals(80, GameState.gaugeValue);
        GameState.damage(100);
        // 80 - 100 would be -20; the gauge stops at 0 and the hero is marked dead with actor 11.
        assertEquals(0, GameState.gaugeValue);
        assertTrue(GameState.dead);
        assertEquals(11, GameState.currentActorIndex);
    }

    @Test
    public void theDeadHeroComesBackAtTheStageStartWithAThird() {
        GameState.scrollX = 300;
        GameState.damage(100);
        // The dead hero waits out 49 ticks with scrollX unchanged; the 50th tick brings him back.
        for (int i = 0; i < 49; i++) GameState.updateTick();
        assertTrue(GameState.dead);
        assertEquals(300, GameState.scrollX);
        GameState.updateTick();
        assertFalse(GameState.dead);
        // He returns with 33, a third of a full 100 in integer division, at the stage start column
        // times 16, in actor 1.
        assertEquals(33, GameState.gaugeValue);
        assertEquals(LevelManager.startX * 16, GameState.scrollX);
        assertEquals(1, GameState.currentActorIndex);
    }

    @Test
    public void theGaugeRefillsFiveEveryFiftyTicksUpToFull() {
        GameState.gaugeValue = 50;
        GameState.frameCounter = 0;
        // Forty-nine ticks add nothing; the 50th adds 5 (50 to 55). From 98, the next 50 ticks
        // would give 103, but the gauge stops at 100.
        for (int i = 0; i < 49; i++) GameState.updateTick();
        assertEquals(50, GameState.gaugeValue);
        GameState.updateTick();
        assertEquals(55, GameState.gaugeValue);
        GameState.gaugeValue = 98;
        for (int i = 0; i < 50; i++) GameState.updateTick();
        assertEquals(100, GameState.gaugeValue);
    }

    @Test
    public void weaponsCycleThroughThoseTakenAndTheHudIconFollows() {
        GameState.maxWeapon = 3;
        // Expected HUD icon and standing actor after each nextWeapon call, for weapon indexes 1,
        // 2, 3 and then back to 0.
        int[] icons = {1, 3, 4, 0};
        int[] standing = {12, 20, 40, 1};
        for (int i = 0; i < 4; i++) {
            GameState.nextWeapon();
            assertEquals((i + 1) % 4, GameState.weaponIndex);
            assertEquals(icons[i], GameState.weaponIcon);
            assertEquals(standing[i], GameState.currentActorIndex);
        }
        GameState.maxWeapon = 1;
        GameState.nextWeapon();
        // With only weapon 1 taken, two calls go 0 to 1 and back to 0; a dead hero can't change
        // weapon at all.
        GameState.nextWeapon();
        assertEquals(0, GameState.weaponIndex);
        GameState.dead = true;
        GameState.nextWeapon();
        assertEquals(0, GameState.weaponIndex);
    }

    @Test
    public void walkingOverAnItemTakesTheNextWeaponAndTheExitEndsTheStage() {
        Entity palash = (Entity) LevelManager.buckets[0][0].elementAt(0);
        // Before beginAdvance, walking over the item does nothing: handleHit returns 0 and the
        // item stays active.
        assertEquals(0, GameState.handleHit(palash));
        assertTrue(palash.active);
        GameState.beginAdvance();
        assertEquals(1, GameState.handleHit(palash));
        assertFalse(palash.active);
        assertEquals(1, GameState.maxWeapon);
        assertEquals(1, GameState.weaponIndex);
        assertEquals(1, GameState.weaponIcon);
        // Taking the item raises the weapon count to 1, selects it with icon 1 and sets mode 6.
        assertEquals(6, GameState.mode);

        GameCanvas2.godMode = true;
        GameState.maxWeapon = 3;
        palash.active = true;
        GameState.handleHit(palash);
        // With the cheat on and all three weapons already held, taking the item again leaves the
        // count at 3, and the selection stays at 1.
        assertEquals(3, GameState.maxWeapon);
        assertEquals(1, GameState.weaponIndex);

        Entity exit = (Entity) LevelManager.buckets[0][6].elementAt(0);
        assertEquals(4, exit.actionType);
        GameState.handleHit(exit);
        assertEquals(1, GameState.stageIndex);
        // The exit, action type 4, in column 6 of the item layer, moves the hero on to stage 1;
        // the next tick returns 2.
        assertEquals(2, GameState.updateTick());
    }

    @Test
    public void theStrikesPowerGrowsWithChargeHardStrikeAndCheat() {
        Monster m = zombie();
        GameState.mode = 2;
        GameState.strikeCharge = -3;
        // Mode 2 with a negative charge lands a blow of 10 (1000 to 990) and returns 1.
        assertEquals(1, GameState.applyAttack(m));
        assertEquals(990, m.health);
        assertEquals(38, GameState.secondaryActorIndex);
        GameState.strikeCharge = 5;
        GameState.applyAttack(m);
        // A charge of 5 raises the blow to 15 (990 to 975) and gives the monster a cooldown of 10.
        assertEquals(975, m.health);
        assertEquals(36, GameState.secondaryActorIndex);
        assertEquals(10, m.cooldown);
        GameState.mode = 1;
        GameState.applyAttack(m);
        // Mode 1 adds 70 percent in integer division: 15 + 70 * 15 / 100 = 25, so 975 becomes 950.
        assertEquals(950, m.health);
        GameState.weaponIndex = 3;
        GameState.strikeCharge = 0;
        GameState.applyAttack(m);
        // Weapon 3, with charge 0, takes 42 (950 to 908); the cheat then makes the same blow take
        // 150.
        assertEquals(908, m.health);
        GameCanvas2.godMode = true;
        GameState.applyAttack(m);
        assertEquals(758, m.health);

        Monster crawler = new Monster();
        crawler.spawn((byte) 8, (short) 200, (short) 188, m.animOffset);
        GameState.mode = 2;
        // A freshly spawned type 8 monster takes no damage from a mode 2 strike: applyAttack
        // returns 0 and its health stays at 70.
        assertEquals(0, GameState.applyAttack(crawler));
        assertEquals(70, crawler.health);
    }

    @Test
    public void aSaveComesBackAsItWasWrittenAndTheCheatKeepsAllWeapons() {
        GameState.stageIndex = 2;
        GameState.maxWeapon = 3;
        GameState.weaponIndex = 1;
        GameState.weaponIcon = 1;
        GameState.saveProgress();
        GameState.resetState();
        GameState.loadSave();
        assertEquals(2, GameState.stageIndex);
        assertEquals(3, GameState.maxWeapon);
        assertEquals(1, GameState.weaponIndex);
        assertEquals(1, GameState.weaponIcon);
        // The loaded weapon index also brings back its standing actor, 12, the same one nextWeapon
        // gives for index 1.
        assertEquals(12, GameState.currentActorIndex);

        GameCanvas2.godMode = true;
        GameState.saveProgress();
        GameCanvas2.godMode = false;
        GameState.loadSave();
        // The record written while the cheat was on reads back as one weapon without the cheat,
        // but as all three with it.
        assertEquals(1, GameState.maxWeapon);
        GameCanvas2.godMode = true;
        GameState.loadSave();
        assertEquals(3, GameState.maxWeapon);
    }

    /** the colours along the screen's row y, right of the HUD's panel */
    static int[] row(Image screen, int y) {
        // Takes one full row of the screen, then samples the panel's right edge and 37, 39 and 41
        // pixels beyond it, with the alpha byte masked off.
        int[] row = new int[GameView.screenWidth];
        screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int x = LevelManager.hudSprites[2].width;
        return new int[] {row[x] & 0xffffff, row[x + 37] & 0xffffff, row[x + 39] & 0xffffff, row[x + 41] & 0xffffff};
    }

    @Test
    public void theHudShowsTheGaugeAndTheChargeInProportion() {
        Image screen = Image.createImage(GameView.screenWidth, GameView.screenHeight);
        GameState.gaugeValue = 50;
        GameState.charge = 5;
        GameState.renderHud(screen.getGraphics(), GameView.screenWidth);
        // The gauge frame image is centred on the HUD panel's height, one pixel higher; the gauge
        // row checked is three pixels into it.
        int top = LevelManager.hudSprites[2].height / 2 - GameState.gaugeFrameImage.getHeight() / 2 - 1;
        int gauge = 0xe61414, frame = 0x3c0000, charge = 0xfac800;
        // At 50 the gauge colour still fills the samples at +0 and +37, while +39 and +41 show the
        // frame colour, so the fill ends between them.
        assertArrayEquals(new int[] {gauge, gauge, frame, frame}, row(screen, top + 3));
        int chargeY = top + GameState.gaugeFrameImage.getHeight() + GameState.chargeImage.getHeight();
        // The charge row lies one charge image's height below the gauge frame; at charge 5 the
        // charge colour reaches +39, and +41 is white.
        assertArrayEquals(new int[] {charge, charge, charge, 0xffffff}, row(screen, chargeY));
    }
}
