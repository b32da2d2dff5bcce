/*
 * Tests LevelManager and Monster on stage 0, with the game loop stopped: the stage table, how
 * many-pixel-wide columns file the actors, the hit search for a strike, and a monster's damage,
 * death and respawns. Each test reloads stage 0 through loadStage and takes the zombie from column
 * 1 of the monster layer. tickUntil drives one monster by hand, as the level's loop would, calling
 * onTick and then render with the same tick number.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The stage table, the columns the level sorts into, the hit search, and a monster's damage, death and respawns. */
public class LevelTest extends GameHarness {
    Monster zombie;
    /**
     * An off-screen target that render draws into; the pixels aren't checked.
     */
    Graphics g = Image.createImage(176, 220).getGraphics();

    @Before
    public void stageZero() {
        GameCanvas2.godMode = false;
        loadStage(0);
        zombie = (Monster) LevelManager.buckets[1][1].elementAt(0);
        assertEquals(1, zombie.type);
    }

    /** runs the monster's ticks, painting it as the level does, until `done` */
    void tickUntil(java.util.function.BooleanSupplier done) {
        // Runs at most 199 ticks, stopping as soon as `done` holds, and fails if it never does.
        for (int t = 1; t < 200 && !done.getAsBoolean(); t++) {
            zombie.onTick((byte) t);
            zombie.render(g, 0, 0, (byte) t);
        }
        assertTrue(done.getAsBoolean());
    }

    static Vector types() {
        Vector types = new Vector();
        for (int c = 0; c < LevelManager.bucketCount; c++) {
            for (int i = 0; i < LevelManager.buckets[1][c].size(); i++) {
                // Boxed as Byte so that contains compares by value; the types are listed in the
                // order their monsters are first met, column by column.
                Byte type = new Byte(((Monster) LevelManager.buckets[1][c].elementAt(i)).type);
                if (!types.contains(type)) types.addElement(type);
            }
        }
        return types;
    }

    @Test
    public void theStageTableLeadsToEachStageAndNoFurther() {
        assertEquals(3, LevelManager.levelCount);
        assertEquals(64, LevelManager.mapWidth);
        // Stage 0 holds four decor actors, filed under columns 3, 8, 13 and 20.
        assertEquals(4, LevelManager.actorBuckets[3].size() + LevelManager.actorBuckets[8].size()
                + LevelManager.actorBuckets[13].size() + LevelManager.actorBuckets[20].size());
        loadStage(1);
        assertEquals(50, LevelManager.mapWidth);
        assertEquals(14, LevelManager.mapHeight);
        assertEquals(16, GameState.scrollX);
        assertEquals(168, GameState.scrollY);
        // Stage 1's monster types, by column; stage 2 has its own set, and stage 3 is past the
        // table, so its load returns false.
        assertEquals("[9, 12, 8, 10]", types().toString());
        loadStage(2);
        assertEquals("[13, 11, 14]", types().toString());
        assertFalse(LevelManager.loadLevel((byte) 0, (byte) 3));
    }

    @Test
    public void damageHurtsThenKillsAndOnlyAChargedBlowSpillsBlood() {
        GameState.gaugeValue = 50;
        zombie.takeDamage(20, 0);
        // 50 - 20 leaves 30 with the monster in state 1; the next 40 kills it, state 2.
        assertEquals(30, zombie.health);
        assertEquals(1, zombie.state);
        zombie.takeDamage(40, 0);
        assertEquals(2, zombie.state);
        assertFalse(zombie.hitFlash);
        // A kill with no charge shows no flash and adds 25 to the hero's gauge (50 to 75).
        assertEquals(75, GameState.gaugeValue);
        zombie.takeDamage(40, 0);
        // Damage still comes off after death: 30 - 40 - 40 = -10.
        assertEquals(-10, zombie.health);

        Monster mam = (Monster) LevelManager.buckets[1][4].elementAt(0);
        LevelManager.effectSprites[0].sequence = 2;
        // A blow with charge 5 on the type 13 monster shows the flash, restarts effect sprite 0 at
        // frame 0 and sets its animation to 13.
        mam.takeDamage(100, 5);
        assertTrue(mam.hitFlash);
        assertEquals(0, LevelManager.effectSprites[0].sequence);
        assertEquals(13, mam.animIndex);
    }

    @Test
    public void aDeadMonsterComesBackAsOftenAsItsCountThenHides() {
        zombie.maxAttempts = 2;
        for (int life = 1; life <= 2; life++) {
            zombie.takeDamage(100, 0);
            // Each death runs ticks until the zombie leaves state 2: it returns with the count
            // raised, 50 health, and placed within 8 pixels of the view's right edge or beyond.
            tickUntil(() -> zombie.state != 2);
            assertEquals(life, zombie.attempt);
            assertEquals(50, zombie.health);
            assertTrue(zombie.posX > LevelManager.cameraX + LevelManager.viewWidth - 8);
        }
        zombie.takeDamage(100, 0);
        tickUntil(() -> zombie.state != 2);
        // Past its count, the zombie gets flag 64 instead of coming back, without flag 32.
        assertEquals(64, zombie.stateFlags & 64);
        assertEquals(0, zombie.stateFlags & 32);
        GameState.scrollX = zombie.posX - 20;
        GameState.mode = 2;
        // A hidden monster can't be struck, even by a hero 20 pixels in front of it.
        assertEquals(0, LevelManager.checkHits(GameState.scrollX, 36, true, true));
    }

    @Test
    public void aStrikeHitsTheNearestMonsterInFrontWithinReach() {
        Monster mam = (Monster) LevelManager.buckets[1][4].elementAt(0);
        // Moves the type 13 monster into the zombie's column at x 192, so that both are candidates
        // for one strike.
        LevelManager.buckets[1][4].removeElement(mam);
        LevelManager.buckets[1][1].addElement(mam);
        mam.posX = 192;
        GameState.mode = 2;
        GameState.scrollX = 150;
        // From x 150 nothing is in reach; from 160 facing back, nothing is in front.
        assertEquals(0, LevelManager.checkHits(GameState.scrollX, 36, true, true));
        GameState.scrollX = 160;
        GameState.forwardFlag = 0;
        assertEquals(0, LevelManager.checkHits(GameState.scrollX, 36, true, true));
        GameState.forwardFlag = 1;
        // Facing forward from 160, only the nearer zombie is struck (50 to 40); the monster at 192
        // keeps its 70.
        assertEquals(1, LevelManager.checkHits(GameState.scrollX, 36, true, true));
        assertEquals(40, zombie.health);
        assertEquals(70, mam.health);
        GameState.scrollX = 225;
        GameState.forwardFlag = 0;
        GameState.currentActorIndex = 0;
        // From 225, facing back with actor 0, the monster at 192 lies in front and takes 10.
        assertEquals(1, LevelManager.checkHits(GameState.scrollX, 36, true, true));
        assertEquals(60, mam.health);
    }

    @Test
    public void monstersSortIntoTheColumnsTheyCoverAndMoveWithThem() {
        // The stage's exit is the one item in column 6, and column 5 holds none.
        assertTrue(LevelManager.buckets[0][6].size() == 1 && LevelManager.buckets[0][5].isEmpty());
        GameState.scrollX = 100;
        zombie.posX = 120;
        // With prevX 1 and posX 120, update moves the zombie to the columns of its new position.
        zombie.prevX = 1;
        LevelManager.update((byte) 1);
        for (int c = 0; c < LevelManager.bucketCount; c++) {
            // Columns are 128 pixels wide: the zombie's columns run from posX >> 7 to (posX + body
            // width) >> 7, since + binds tighter than >>, e.g. 120 >> 7 = 0 and, with a body 8 or
            // more wide, (120 + 8) >> 7 = 1.
            boolean covered = c >= zombie.posX >> 7 && c <= zombie.posX + zombie.getBodyWidth(true) >> 7;
            assertEquals("column " + c, covered, LevelManager.buckets[1][c].contains(zombie));
        }
        assertTrue(LevelManager.buckets[1][0].contains(zombie) && LevelManager.buckets[1][1].contains(zombie));
    }
}
