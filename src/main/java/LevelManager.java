/*
 * Builds and runs one stage of a side-scrolling level held in static state: it reads a stage from
 * a level resource, loads sprite sheets, and files actors, entities and monsters into fixed-width
 * columns of the map. Rendering, per-tick updates and hit checks then visit only the columns near
 * the camera. setViewSize has to run first because the camera and look-ahead sizes come from it.
 * loadLevel must succeed before updateCamera, update, render or checkHits touch the columns. reset
 * empties the level, and update moves monsters into new columns as they travel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelManager
implements Timings {
    /**
     * Width of the loaded background image in pixels, set in loadLevel; render wraps the scrolled
     * offset by it and steps by it when tiling.
     */
    public static int backgroundWidth;
    /**
     * Animations loaded for a stage (any kind of 100 or more other than 200); loadLevel drops this
     * reference once the actor block has been read.
     */
    public static Animation[] levelAnimations;
    public static String textFileName;
    /**
     * When set, render stops drawing the level and shows the text page named by textFileName;
     * textScreenShown makes the reset and text load run only on the first such frame.
     */
    public static boolean showingFinalText;
    public static boolean textScreenShown;
    /**
     * Loaded once under kind 2 and kept across reset; updateCamera reads the loaded height of
     * entry 1, so this must be loaded before that call.
     */
    public static Animation[] heroSprites;
    public static Animation[] hudSprites;
    public static int mapWidthPixels;
    /**
     * Shared pool that grows with every entity and monster sheet loaded; loadAnimations returns
     * the index where each new batch starts, and reset releases and empties the pool.
     */
    public static Animation[] objectAnimations;
    /**
     * Number of stages in the current level file, read from its header; a stage index at or above
     * it makes loadLevel fail.
     */
    public static byte levelCount;
    public static Image backgroundImage = null;
    public static Animation[] effectSprites;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Recomputed by render on every frame that has a background image; render subtracts it from
     * cameraY to get the world top, so a negative value moves world drawing downward.
     */
    public static int backgroundOffsetY;
    public static int backgroundFillWidth;
    /**
     * Last explicit sprite name loaded; loadAnimations compares a new name against this reference
     * before using it.
     */
    public static String lastSpriteName;
    public static Random randomGenerator;
    /**
     * Count of 32-pixel actor columns, derived from the map width in createBuckets.
     */
    public static int actorBucketCount;
    /**
     * Count of 128-pixel columns in each layer of buckets, derived from the map width in
     * createBuckets.
     */
    public static int bucketCount;
    public static int mapHeight;
    public static int mapWidth;
    /**
     * Start position in tiles (16 pixels each), read from the stage data and used by updateCamera
     * when no stage marker is set.
     */
    public static int startX;
    public static int startY;
    public static int viewHeight;
    /**
     * Camera position in world pixels actually used for drawing; setCamera may pin it to the map's
     * right or bottom edge, unlike targetCameraX/Y.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int viewWidth;
    public static int halfViewWidth;
    /**
     * A third of the view width; it positions the hero in the view while scrolling and widens the
     * column range to the left in update and render.
     */
    public static int lookAhead;
    /**
     * Class whose getResourceAsStream opens level and sprite data files; it has to be assigned
     * before loadLevel runs.
     */
    public static Class resourceClass;
    // actors sorted into 32 px wide columns
    public static Vector[] actorBuckets;
    // [0] entities, [1] monsters, sorted into 128 px wide columns
    public static Vector[][] buckets;
    /**
     * Monsters found moving during update, collected so they can be refiled into columns after the
     * column loops finish.
     */
    public static Vector movedMonsters;

    static {
        int[] colors = new int[]{15711081, 9493990};
        // One shared generator used by randomRange.
        randomGenerator = new Random();
        textScreenShown = false;
    }

    /**
     * Adds an entity to every 128-pixel column its sprite spans; (posX + width) >> 7 gives the
     * column of the right edge, so posX 300 with width 40 covers only column 2. Only the upper end
     * is clamped, so posX has to be non-negative.
     */
    private static void addEntity(Entity entity) {
        int first = entity.posX >> 7;
        int last = entity.posX + entity.getSpriteWidth() >> 7;
        if (first >= bucketCount) {
            first = bucketCount - 1;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            buckets[0][column].addElement(entity);
        }
    }

    /**
     * Same scheme as addEntity with 32-pixel columns; loadLevel clamps a negative x to 0 before
     * calling this, since the low end is not clamped here.
     */
    private static void addActor(Actor actor) {
        int first = actor.posX >> 5;
        int last = actor.posX + actor.getSpriteWidth() >> 5;
        if (first >= actorBucketCount) {
            first = actorBucketCount - 1;
        }
        if (last >= actorBucketCount) {
            last = actorBucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            actorBuckets[column].addElement(actor);
        }
    }

    /**
     * Files a monster into every 128-pixel column its body spans and records the span on the
     * monster so update can remove it later. For example, posX 250 with body width 20 gives first
     * 1 and last 2, so firstColumn is 1 and lastColumn is 2. lastColumn is written only when the
     * span covers more than one column; update sets it to -1 before refiling, and that marks a
     * single-column monster.
     */
    private static void addMonster(Monster monster) {
        int first = monster.posX >> 7;
        int last = monster.posX + monster.getBodyWidth(true) >> 7;
        if (first >= bucketCount) {
            first = bucketCount - 1;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        if (first < 0) {
            first = 0;
        }
        monster.firstColumn = (byte)first;
        if (first != last) {
            monster.lastColumn = (byte)last;
        }
        for (int column = first; column <= last; ++column) {
            buckets[1][column].addElement(monster);
        }
    }

    /**
     * Drops the current level: object animations are released, every column is emptied and
     * discarded, and the camera, map and screen sizes are zeroed. Hero, effect, HUD and stage
     * animations are kept, so a later loadLevel skips reloading the shared ones. Because
     * screenWidth, screenHeight and viewWidth become 0, setViewSize has to be called again before
     * a level is drawn. The background image is dropped only when releaseBackground is true.
     */
    public static void reset(boolean releaseBackground) {
        if (releaseBackground) {
            backgroundImage = null;
        }
        if (objectAnimations != null) {
            for (int index = 0; index < objectAnimations.length; ++index) {
                if (objectAnimations[index] == null) continue;
                objectAnimations[index].release();
                objectAnimations[index] = null;
            }
            objectAnimations = null;
        }
        startY = 0;
        startX = 0;
        lookAhead = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        cameraY = 0;
        cameraX = 0;
        viewHeight = 0;
        viewWidth = 0;
        actorBucketCount = 0;
        bucketCount = 0;
        mapHeight = 0;
        mapWidth = 0;
        if (buckets != null) {
            for (int layer = 0; layer < buckets.length; ++layer) {
                for (int column = 0; column < buckets[layer].length; ++column) {
                    if (buckets[layer][column] == null) continue;
                    buckets[layer][column].removeAllElements();
                    buckets[layer][column] = null;
                }
            }
        }
        buckets = null;
        if (actorBuckets != null) {
            for (int column = 0; column < actorBuckets.length; ++column) {
                if (actorBuckets[column] == null) continue;
                actorBuckets[column].removeAllElements();
                actorBuckets[column] = null;
            }
        }
        actorBuckets = null;
        backgroundOffsetY = 0;
        screenHeight = 0;
        screenWidth = 0;
        if (movedMonsters != null) {
            movedMonsters.removeAllElements();
        }
        movedMonsters = null;
        levelCount = 0;
        System.gc();
    }

    /**
     * Allocates both column layers from the map width in pixels. The 128-pixel count rounds up:
     * mapWidth 50 gives 800 pixels, (800 + 127) >> 7 = 7. The 32-pixel count adds 63 and so gives
     * one spare column past the rounded-up width: (800 + 63) >> 5 = 26, against 25 columns
     * actually covered. mapWidth must already be set.
     */
    private static boolean createBuckets() {
        bucketCount = mapWidth * 16 + 127 >> 7;
        buckets = new Vector[2][bucketCount];
        for (int column = 0; column < bucketCount; ++column) {
            LevelManager.buckets[0][column] = new Vector(0);
            LevelManager.buckets[1][column] = new Vector(0);
        }
        actorBucketCount = mapWidth * 16 + 63 >> 5;
        actorBuckets = new Vector[actorBucketCount];
        for (int column = 0; column < actorBucketCount; ++column) {
            actorBuckets[column] = new Vector(0);
        }
        movedMonsters = new Vector(4, 4);
        return buckets != null;
    }

    /**
     * Draws one frame in this order: background, actors, entities, monsters, then GameState's own
     * actors and the HUD on top. When showingFinalText is set, the level is torn down once and a
     * text page is drawn only while MenuScreen asks for a redraw. The by argument is passed to
     * actor and monster drawing, and Byte.MAX_VALUE also lets monsters already marked as drawn be
     * drawn again.
     */
    public static void render(Graphics graphics, byte by) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (showingFinalText) {
            if (!textScreenShown) {
                LevelManager.reset(true);
                MenuScreen.loadTextFile(null, textFileName, null);
                MenuScreen.highlightImage = GameCanvas2.loadImage("/podkladka");
                textScreenShown = true;
                MenuScreen.needsRedraw = true;
            }
            if (MenuScreen.needsRedraw) {
                graphics.setColor(97, 0, 1);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                MenuScreen.drawTextPage(graphics, false);
                MenuScreen.needsRedraw = false;
            }
            return;
        }
        if (backgroundImage != null) {
            // Most backgrounds scroll at half the camera speed ((cameraX * 16) >> 5 is cameraX /
            // 2, so camera 100 gives -50); the four listed background ids scroll at full speed.
            // The remainder by backgroundWidth is zero or negative, so the tiling loop below
            // starts at or left of the screen edge.
            int backgroundX = Timings.backgroundIds[GameState.stageIndex] != 30 && Timings.backgroundIds[GameState.stageIndex] != 50 && Timings.backgroundIds[GameState.stageIndex] != 60 && Timings.backgroundIds[GameState.stageIndex] != 70 ? -(cameraX * 16) >> 5 : -cameraX;
            backgroundX %= backgroundWidth;
            int backgroundY = 0;
            backgroundOffsetY = 0;
            // On screens taller than 200 pixels the background is raised, with 10 more pixels for
            // images under 180 tall, and a black band fills the bottom. For height 240 and an
            // image 200 tall the offset is 32, the band starts at y 206 and is 34 tall, and the
            // stored offset becomes -32.
            if (screenHeight > 200) {
                backgroundOffsetY = screenHeight - 208;
                if (backgroundImage.getHeight() < 180) {
                    backgroundOffsetY += 10;
                }
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - backgroundOffsetY - 2, screenWidth, backgroundOffsetY + 2);
                backgroundOffsetY = -backgroundOffsetY;
            } else if (screenHeight == 176) {
                backgroundOffsetY = -16;
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight + backgroundOffsetY - 2, screenWidth, 2 - backgroundOffsetY);
            } else {
                backgroundOffsetY = 1;
                // Screens shorter than 160 lift the image by the shortfall less 2 (height 128
                // gives y -30), except a 147-pixel screen showing background id 80.
                if (screenHeight < 160 && (screenHeight != 147 || Timings.backgroundIds[GameState.stageIndex] != 80)) {
                    backgroundY = screenHeight - 160 + 2;
                }
            }
            // Repeats the image across the screen width; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            int tileX = backgroundX;
            while (tileX < screenWidth) {
                graphics.drawImage(backgroundImage, tileX, backgroundY, 20);
                tileX += backgroundWidth;
            }
        } else {
            // Without a background image the screen gets a solid fill, offset by backgroundOffsetY
            // only when backgroundFillWidth reaches the screen width.
            graphics.setColor(4571616);
            if (backgroundFillWidth >= screenWidth) {
                graphics.fillRect(0, backgroundOffsetY - 2, screenWidth, screenHeight);
            } else {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        // World-space view edges; every layer below is drawn relative to left and top.
        int top = cameraY - backgroundOffsetY;
        int left = cameraX;
        int right = left + viewWidth;
        // The actor columns are clamped at both ends, so a camera past the map still reads a valid
        // column.
        int first = left >> 5;
        int last = right >> 5;
        if (first < 0) {
            first = 0;
        }
        if (first >= actorBucketCount) {
            first = actorBucketCount - 1;
        }
        if (last >= actorBucketCount) {
            last = actorBucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            Vector vector = LevelManager.actorBuckets[column];
            int size = vector.size();
            for (int index = 0; index < size; ++index) {
                Actor actor = (Actor)vector.elementAt(index);
                actor.draw(graphics, left, top, by);
            }
        }
        // Entities are visited from the end of each column back to the start, and inactive ones
        // are skipped.
        first = left >> 7;
        last = right >> 7;
        if (first >= bucketCount) {
            first = bucketCount - 1;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            Vector vector = LevelManager.buckets[0][column];
            int size = vector.size();
            for (int index = size - 1; index >= 0; --index) {
                Entity entity = (Entity)vector.elementAt(index);
                if (!entity.active) continue;
                entity.draw(graphics, left, top);
            }
        }
        // The monster range reaches lookAhead pixels to the left of the view, so monsters just
        // off-screen on that side are still considered.
        first = left - lookAhead >> 7;
        last = right >> 7;
        if (first < 0) {
            first = 0;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            Vector vector = LevelManager.buckets[1][column];
            int size = vector.size();
            for (int index = size - 1; index >= 0; --index) {
                Monster monster = (Monster)vector.elementAt(index);
                // A monster is skipped if it is already marked drawn (unless by is
                // Byte.MAX_VALUE), which stops one listed in two columns from drawing twice.
                // Unless its state is 2, it is also skipped when it lies outside the view: past
                // the right edge, or more than twice its body width beyond the left.
                if (monster.drawn && by != Byte.MAX_VALUE || monster.state != 2 && (monster.getRightEdge() + (monster.getBodyWidth(true) << 1) < left || monster.getSpriteX() > right)) continue;
                monster.render(graphics, left, top, by);
                monster.drawn = true;
            }
        }
        GameState.renderActors(graphics, left, top, by);
        GameState.renderHud(graphics, screenWidth);
    }

    /**
     * Returns a value from 1 to range. For nextInt -7 and range 5: -7 % 5 is -2, abs gives 2, plus
     * 1 gives 3. A range of 0 throws ArithmeticException.
     */
    public static int randomRange(int range) {
        return Math.abs(randomGenerator.nextInt() % range) + 1;
    }

    /**
     * Places the scroll position at the start tile (x * 16, y * 16 + 8) unless either stage marker
     * is set, in which case the markers are used. The markers are then cleared to -1 so they apply
     * only once, and the camera is centred on the result.
     */
    public static void updateCamera() {
        int actorSize = GameState.getActorSize(true);
        int heroHeight = heroSprites[1].loadedHeight;
        if (GameState.stageMarkerA == -1 && GameState.stageMarkerB == -1) {
            GameState.scrollX = (short)(startX * 16);
            GameState.scrollY = (short)(startY * 16 + 8);
        } else {
            GameState.scrollX = GameState.stageMarkerA;
            GameState.scrollY = GameState.stageMarkerB;
        }
        GameState.stageMarkerB = -1;
        GameState.stageMarkerA = -1;
        // Centres the hero: with viewWidth 176, actor size 32 and scrollX 400, x is 400 - 72 = 328
        // before setCamera clamps it.
        LevelManager.setCamera(GameState.scrollX - (viewWidth - actorSize >> 1), GameState.scrollY - (viewHeight - heroHeight >> 1));
    }

    /**
     * Loads stage data from "/<level>.wds", reporting progress to MenuScreen in steps of 5. The
     * header holds a header size byte, a stage count byte and three ignored bytes, then an int
     * offset for each stage. Stage data holds a block count, an animation set number, start and
     * map size shorts, and the tile bytes. The blocks follow: actors when count > 1, entities when
     * > 2, monsters when > 3, each as a short count and then records of short x, short y and one
     * byte. Any exception makes it return false. Nothing here clears objectAnimations, so object
     * offsets keep growing unless reset runs in between.
     */
    public static boolean loadLevel(byte level, byte stage) {
        try {
            backgroundImage = null;
            System.gc();
            // The background resource name is the stage's background id from
            // Timings.backgroundIds.
            backgroundImage = GameCanvas2.loadImage("/" + Timings.backgroundIds[stage]);
            if (backgroundImage != null) {
                backgroundWidth = backgroundImage.getWidth();
                MenuScreen.addProgress(5);
            }
            MenuScreen.addProgress(5);
            // Hero sheet and gauge images are loaded only when no hero sheet exists yet, so they
            // survive across stages.
            if (heroSprites == null) {
                GameState.gaugeFillImage = GameCanvas2.loadImage("/barOver");
                GameState.gaugeFrameImage = GameCanvas2.loadImage("/barUnder");
                GameState.chargeImage = GameCanvas2.loadImage("/power");
                LevelManager.loadAnimations(2, "hero");
            }
            if (effectSprites == null) {
                LevelManager.loadAnimations(15, "blood_boom");
            }
            GameState.gaugeValue = 100;
            GameState.invincibleTimer = 0;
            GameState.dead = false;
            if (hudSprites == null) {
                LevelManager.loadAnimations(200, "");
            }
            String path = "/" + level + ".wds";
            InputStream inputStream = resourceClass.getResourceAsStream(path);
            if (inputStream == null) {
                return false;
            }
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // read returns an int that is narrowed to a byte here; together with the three skipped
            // bytes, 5 header bytes have been consumed after this step.
            byte headerSize = (byte)dataInputStream.read();
            levelCount = (byte)dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            MenuScreen.addProgress(5);
            if (stage >= levelCount) {
                dataInputStream.close();
                return false;
            }
            MenuScreen.addProgress(5);
            // jump to the stage's entry in the offset table, then to the stage data
            int tableOffset = headerSize + (stage << 2) - 5;
            // Worked case: headerSize 8 and stage 2 skip 11 bytes, so 16 bytes have been consumed
            // and the stage's int offset is read from byte 16; position then reaches 20, and the
            // second skip moves to stageOffset.
            LevelManager.skip(dataInputStream, tableOffset);
            int position = 5 + tableOffset;
            int stageOffset = dataInputStream.readInt();
            position += 4;
            LevelManager.skip(dataInputStream, stageOffset - position);
            byte blockCount = (byte)dataInputStream.read();
            byte animationSet = (byte)dataInputStream.read();
            MenuScreen.addProgress(5);
            // Adding 100 makes the kind at least 100, so loadAnimations stores the result in
            // levelAnimations.
            LevelManager.loadAnimations(stage + 100, "" + animationSet);
            MenuScreen.addProgress(5);
            // The stage animations are already loaded when this check fails, and they stay in
            // levelAnimations.
            if (blockCount <= 0) {
                dataInputStream.close();
                return false;
            }
            startX = dataInputStream.readShort();
            startY = dataInputStream.readShort();
            mapWidth = dataInputStream.readShort();
            mapHeight = dataInputStream.readShort();
            if (mapWidth <= 0 || mapHeight <= 0) {
                dataInputStream.close();
                return false;
            }
            mapWidthPixels = mapWidth * 16;
            // the tile map itself is not kept
            for (int column = 0; column < mapWidth; ++column) {
                // Reads mapWidth * mapHeight bytes, column by column, only to move the stream past
                // the tile data.
                for (int row = 0; row < mapHeight; ++row) {
                    dataInputStream.readByte();
                }
            }
            MenuScreen.addProgress(5);
            // Must come after the map size is read, since the column counts come from mapWidth.
            if (!LevelManager.createBuckets()) {
                dataInputStream.close();
                return false;
            }
            // Each actor gets a 32-pixel column slot; negative x values are raised to 0 first,
            // which addActor relies on.
            if (blockCount > 1) {
                short count = dataInputStream.readShort();
                for (int index = 0; index < count; ++index) {
                    short x = dataInputStream.readShort();
                    short y = dataInputStream.readShort();
                    byte sprite = dataInputStream.readByte();
                    if (x < 0) {
                        x = 0;
                    }
                    Actor actor = new Actor();
                    actor.posX = x;
                    actor.posY = y;
                    actor.setSprite(sprite);
                    actor.sprite.active = true;
                    LevelManager.addActor(actor);
                }
                // levelAnimations is cleared only when an actor block exists.
                levelAnimations = null;
                System.gc();
            }
            MenuScreen.addProgress(5);
            // Every entity record calls loadAnimations even when its type repeats, so each one
            // appends another batch to objectAnimations.
            if (blockCount > 2) {
                short count = dataInputStream.readShort();
                for (int index = 0; index < count; ++index) {
                    short x = dataInputStream.readShort();
                    short y = dataInputStream.readShort();
                    byte type = dataInputStream.readByte();
                    int animationOffset = LevelManager.loadAnimations(type, "");
                    Entity entity = new Entity();
                    // An entity whose setPosition returns false is dropped; type 4 entities are
                    // kept but made invisible.
                    if (!entity.setPosition(type, x, y, animationOffset)) continue;
                    if (type == 4) {
                        entity.visible = false;
                    }
                    LevelManager.addEntity(entity);
                }
            }
            MenuScreen.addProgress(5);
            // A negative count throws while the arrays are made, and the catch turns that into a
            // false return.
            if (blockCount > 3) {
                short count = dataInputStream.readShort();
                int[] types = new int[count];
                int[] offsets = new int[count];
                for (int index = 0; index < count; ++index) {
                    short x = dataInputStream.readShort();
                    short y = dataInputStream.readShort();
                    byte type = dataInputStream.readByte();
                    int animationOffset = 0;
                    types[index] = type;
                    boolean loaded = false;
                    // reuse animations already loaded for the same monster type
                    for (int previous = 0; previous < index; ++previous) {
                        if (types[previous] != type) continue;
                        animationOffset = offsets[previous];
                        loaded = true;
                    }
                    // An earlier monster of the same type supplies its offset, so each type's
                    // sheet is loaded once per block. With types 1, 9, 1, the third reuses
                    // offsets[0]; a -1 from a failed load is reused the same way.
                    if (!loaded) {
                        animationOffset = LevelManager.loadAnimations(type, "");
                    }
                    offsets[index] = animationOffset;
                    Monster monster = new Monster();
                    if (!monster.spawn(type, x, y, animationOffset)) continue;
                    // Monsters whose spawn returns false are left out of the columns.
                    LevelManager.addMonster(monster);
                }
            }
            MenuScreen.addProgress(5);
            dataInputStream.close();
            System.gc();
            MenuScreen.addProgress(5);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Only x is floored at zero. The requested point becomes the target, and the camera is pinned
     * to the far map edge when the view's right or bottom edge reaches the last tile. For example,
     * with a 50-tile map (800 pixels), viewWidth 176 and x 700, (700 + 176) / 16 = 54, which is at
     * least 50, so cameraX becomes 624.
     */
    private static void setCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        targetCameraX = x;
        targetCameraY = y;
        int tileX = (x + viewWidth) / 16;
        int tileY = (y + viewHeight) / 16;
        cameraX = tileX >= mapWidth ? mapWidth * 16 - viewWidth : x;
        cameraY = tileY >= mapHeight ? mapHeight * 16 - viewHeight : y;
    }

    /**
     * A 240-pixel-wide view gives lookAhead 80 and halfViewWidth 120.
     */
    public static void setViewSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        viewWidth = width;
        viewHeight = height;
        lookAhead = width / 3;
        halfViewWidth = viewWidth >> 1;
    }

    /**
     * Checks the span [x, x + width] against nearby objects, searching columns widened by
     * halfViewWidth on each side. Without monsters, every active entity whose horizontal extent
     * overlaps the span goes to GameState.handleHit, and the method returns 0. With monsters, it
     * chooses one target and, when attack is true, returns what GameState.applyAttack reports;
     * otherwise it returns 0.
     */
    public static int checkHits(int x, int width, boolean monsters, boolean attack) {
        int right = x + width;
        int first = x - halfViewWidth >> 7;
        int last = right + halfViewWidth >> 7;
        if (first < 0) {
            first = 0;
        }
        if (last < 0) {
            last = 0;
        }
        if (first >= bucketCount) {
            first = bucketCount - 1;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        int result = 0;
        if (!monsters) {
            for (int column = first; column <= last; ++column) {
                Vector vector = buckets[0][column];
                int size = vector.size();
                for (int index = size - 1; index >= 0; --index) {
                    Entity entity = (Entity)vector.elementAt(index);
                    if (!entity.active) continue;
                    int entityRight = entity.posX + entity.getSpriteWidth();
                    if (entity.posX > right || x > entityRight) continue;
                    GameState.handleHit(entity);
                }
            }
        }
        if (monsters) {
            Monster nearest = null;
            int nearestX = Integer.MAX_VALUE;
            Monster fallback = null;
            int fallbackX = Integer.MAX_VALUE;
            for (int column = first; column <= last; ++column) {
                Vector vector = buckets[1][column];
                int size = vector.size();
                for (int index = size - 1; index >= 0; --index) {
                    Monster monster = (Monster)vector.elementAt(index);
                    // Only monsters with flag 0x20 set in stateFlags are eligible.
                    if ((monster.stateFlags & 0x20) == 0) continue;
                    // Monsters right of scrollX count only when forwardFlag is 1 and
                    // GameState.getTotalX has reached the monster's sprite x. Among those, the
                    // smallest posX is kept, plus a fallback that excludes types 8 and 11.
                    if (GameState.scrollX - monster.posX < 0) {
                        if (GameState.getTotalX() < monster.getSpriteX() || GameState.forwardFlag != 1) continue;
                        if (monster.type != 8 && monster.type != 11 && fallbackX > monster.posX) {
                            fallbackX = monster.posX;
                            fallback = monster;
                        }
                        if (nearestX <= monster.posX) continue;
                        nearestX = monster.posX;
                        nearest = monster;
                        continue;
                    }
                    // Other monsters count only when forwardFlag is 0 and the actor offset less 5
                    // is not past the monster's right edge; here the largest posX wins.
                    if (GameState.getActorOffsetX() - 5 > monster.getRightEdge() || GameState.forwardFlag != 0) continue;
                    // Flips each untouched maximum sentinel to the minimum so that the first
                    // candidate on this side beats it.
                    if (nearestX == Integer.MAX_VALUE) {
                        nearestX = Integer.MIN_VALUE;
                    }
                    if (fallbackX == Integer.MAX_VALUE) {
                        fallbackX = Integer.MIN_VALUE;
                    }
                    if (monster.type != 8 && monster.type != 11 && fallbackX < monster.posX) {
                        fallbackX = monster.posX;
                        fallback = monster;
                    }
                    if (nearestX >= monster.posX) continue;
                    nearest = monster;
                    nearestX = monster.posX;
                }
            }
            // The fallback is attacked only when the nearest target's attack returns 0.
            if (nearest != null && attack && (result = GameState.applyAttack(nearest)) == 0 && fallback != null) {
                result = GameState.applyAttack(fallback);
            }
            return result;
        }
        return result;
    }

    /**
     * Advances one tick. It steers the camera toward the hero, updates entities and nearby
     * monsters in the columns around the view, refiles monsters that moved, and advances actor
     * frames. The target x keeps its previous value when scrollDistance is 0.
     */
    public static void update(byte by) {
        // Moving forward puts the hero's centre lookAhead pixels from the left edge; moving back
        // puts it lookAhead pixels from the right edge.
        if (GameState.scrollDistance > 0) {
            int actorSize = GameState.getActorSize(true);
            targetCameraX = GameState.scrollX - lookAhead + (actorSize >> 1);
        }
        if (GameState.scrollDistance < 0) {
            int actorSize = GameState.getActorSize(true);
            targetCameraX = GameState.scrollX - (viewWidth - lookAhead) + (actorSize >> 1);
        }
        int deltaX = targetCameraX - cameraX;
        int deltaY = targetCameraY - cameraY;
        // Horizontal motion is limited to 14 pixels per call, while vertical motion is applied in
        // full. A target of 300 with the camera at 250 moves the camera to 264.
        if (deltaX > 14) {
            deltaX = 14;
        }
        if (deltaX < -14) {
            deltaX = -14;
        }
        LevelManager.setCamera(cameraX + deltaX, cameraY + deltaY);
        int left = cameraX;
        int right = left + viewWidth;
        int first = left - lookAhead >> 7;
        int last = right >> 7;
        if (first < 0) {
            first = 0;
        }
        if (first >= bucketCount) {
            first = bucketCount - 1;
        }
        if (last >= bucketCount) {
            last = bucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            Vector entities = LevelManager.buckets[0][column];
            int size = entities.size();
            for (int index = size - 1; index >= 0; --index) {
                Entity entity = (Entity)entities.elementAt(index);
                entity.setState(by);
            }
            Vector monsters = LevelManager.buckets[1][column];
            size = monsters.size();
            for (int index = size - 1; index >= 0; --index) {
                Monster monster = (Monster)monsters.elementAt(index);
                // Monsters more than a view width from scrollX are not ticked; a nonzero prevX
                // after onTick marks one that moved, and that mark is cleared as it is queued.
                if (Math.abs(GameState.scrollX - monster.posX) > viewWidth) continue;
                monster.onTick(by);
                if (monster.prevX == 0) continue;
                monster.prevX = 0;
                movedMonsters.addElement(monster);
            }
        }
        // re-sort monsters that changed position into their new columns
        int movedCount = movedMonsters.size();
        // Refiling happens after the column loop so that a monster moved into a column not yet
        // visited is not ticked twice in the same call. Each one is removed from its recorded
        // first and last columns, then addMonster files it again from its new position.
        for (int index = movedCount - 1; index >= 0; --index) {
            Monster monster = (Monster)movedMonsters.elementAt(index);
            LevelManager.buckets[1][monster.firstColumn].removeElement(monster);
            if (monster.lastColumn != -1) {
                LevelManager.buckets[1][monster.lastColumn].removeElement(monster);
            }
            monster.lastColumn = -1;
            LevelManager.addMonster(monster);
        }
        movedMonsters.removeAllElements();
        // Actor frames advance only for 32-pixel columns under the current view.
        first = left >> 5;
        last = right >> 5;
        if (first >= actorBucketCount) {
            first = actorBucketCount - 1;
        }
        if (last >= actorBucketCount) {
            last = actorBucketCount - 1;
        }
        for (int column = first; column <= last; ++column) {
            Vector actors = LevelManager.actorBuckets[column];
            int size = actors.size();
            for (int index = size - 1; index >= 0; --index) {
                Actor actor = (Actor)actors.elementAt(index);
                actor.setFrame(by);
            }
        }
    }

    /**
     * Loads a sprite sheet image plus "<name>.bin", which holds a short sprite count, then x and y
     * shorts with width and height bytes for each sprite, and then a short animation count
     * followed by each animation's data. Kinds 15, 2, 200 and stage kinds (100 or more) replace
     * their own arrays. Every other kind is appended to objectAnimations, and the return value is
     * the index of the first appended entry. Nothing else returns -1, and any exception is
     * swallowed so that the offset reached so far is returned.
     */
    private static int loadAnimations(int kind, String name) {
        int offset = 0;
        String spriteName = "";
        try {
            // A non-empty name that is not the same reference as lastSpriteName is used as given
            // and remembered; otherwise the name is chosen from kind.
            if (name != "" && name != lastSpriteName) {
                lastSpriteName = name;
                spriteName = name;
            } else if (kind == 4) {
                spriteName = "exitMarker";
            } else if (kind == 17) {
                spriteName = "palash";
            } else if (kind == 18) {
                spriteName = "topor";
            } else if (kind == 19) {
                spriteName = "hockey";
            } else if (kind == 1) {
                spriteName = "zombie";
            } else if (kind == 7) {
                spriteName = "mam";
            } else if (kind == 200) {
                spriteName = "hud";
            } else if (kind == 9) {
                spriteName = "monk";
            } else if (kind == 12) {
                spriteName = "psih";
            } else if (kind == 13) {
                spriteName = "helldog";
            } else if (kind == 8) {
                spriteName = "zombie_polz";
            } else if (kind == 10) {
                spriteName = "prostitute";
            } else if (kind == 11) {
                spriteName = "zombi_hand";
            } else if (kind == 14) {
                spriteName = "kotel_ani";
            }
            String path = "/" + spriteName;
            Image image = GameCanvas2.loadImage(path);
            DataInputStream dataInputStream = new DataInputStream(resourceClass.getResourceAsStream(path + ".bin"));
            // A missing image returns -1 before any data is read, so no array is replaced.
            if (image == null) {
                return -1;
            }
            short spriteCount = dataInputStream.readShort();
            ClippedSprite[] clippedSpriteArray = new ClippedSprite[spriteCount];
            for (int index = 0; index < spriteCount; ++index) {
                short spriteX = dataInputStream.readShort();
                short spriteY = dataInputStream.readShort();
                int spriteWidth = dataInputStream.readUnsignedByte();
                int spriteHeight = dataInputStream.readUnsignedByte();
                clippedSpriteArray[index] = new ClippedSprite(spriteX, spriteY, spriteWidth, spriteHeight, image);
            }
            short animationCount = dataInputStream.readShort();
            Animation[] animationArray = new Animation[animationCount];
            for (int index = 0; index < animationCount; ++index) {
                animationArray[index] = new Animation(clippedSpriteArray);
                animationArray[index].load(dataInputStream);
            }
            if (kind == 15) {
                effectSprites = animationArray;
            } else if (kind == 2) {
                heroSprites = animationArray;
            } else if (kind >= 100 && kind != 200) {
                levelAnimations = animationArray;
            } else if (kind == 200) {
                hudSprites = animationArray;
            } else {
                // object animations are appended; the returned offset is where the new ones start
                Animation[] merged;
                // The first batch keeps offset 0. Otherwise, for example, a pool of 6 plus a sheet
                // of 4 returns offset 6 and leaves 10 entries.
                if (objectAnimations == null) {
                    merged = animationArray;
                } else {
                    offset = objectAnimations.length;
                    Animation[] combined = new Animation[animationArray.length + objectAnimations.length];
                    System.arraycopy(objectAnimations, 0, combined, 0, objectAnimations.length);
                    System.arraycopy(animationArray, 0, combined, objectAnimations.length, animationArray.length);
                    merged = combined;
                }
                objectAnimations = merged;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
        System.gc();
        return offset;
    }

    /**
     * Loops because skipBytes may skip fewer bytes than asked. A count of 0 or less skips nothing,
     * and an exception stops the skip early without reporting it.
     */
    private static void skip(DataInputStream dataInputStream, int count) {
        int remaining = count;
        while (remaining > 0) {
            try {
                remaining -= dataInputStream.skipBytes(remaining);
                continue;
            }
            catch (Exception exception) {
                return;
            }
        }
    }
}
