/*
 * Keeps the player character's whole state in static fields and drives it tick by tick. Input
 * handlers such as chargeStrike, chargeHardStrike, beginAdvance and beginRetreat set mode, charge
 * and the per-tick step sizes, and updateTick then applies health regeneration, death timing,
 * collision checks and scrolling. currentActorIndex picks the hero animation in
 * LevelManager.heroSprites from the weapon type, the action and the facing, and setActorState
 * returns it to the idle animation. Hits go both ways: applyAttack computes damage against a
 * Monster, and damage lowers gaugeValue and can start the death sequence. Stage, unlocked weapons,
 * selected weapon and icon are saved to and loaded from the "hsv3" record store, and resetState
 * must run before the weapon arrays are indexed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * هذا الصنف يمثل الحالة العامة للعبة،حيث يقوم بالأمور التالية
 * -تخزين اللاعب الحالي الذي يقوم باللعب
 * -حفظ مؤشر يدل على طريقة حركة اللاعب
 * -تخزين الصورة التي سيوضع فيها مؤشر الإنجاز
 * -تخزين مرحلة اللعبة الحالية
 * -حفظ عدد مراحل اللعبة الأعظمية
 * -القيام بعمليات أخرى تتعلق بإدارة سير اللعبة
 */

public final class GameState implements Timings {

    /**
     * Mode whose strike has already registered a hit, so one strike lands only once; -1 means
     * none, and setActorState restores -1 whenever it swaps the animation.
     */
    public static int previousMode;
    /**
     * Index into LevelManager.heroSprites. Each weapon type owns its own block of indices for
     * idle, advance, retreat, strike, hard strike, hit and dying animations; for example type 0
     * uses 0 to 11 and type 3 uses 40 to 51.
     */
    public static int currentActorIndex;
    /**
     * Index of an extra one-shot effect animation drawn at the struck monster, or -1 when none is
     * playing.
     */
    public static int secondaryActorIndex;
    /**
     * متغير يخزن طريقة حركة اللاعب
     */
    public static int mode;
    /**
     * متغير يمثل مرحلة اللعبة الحالية
     */
    public static byte stageIndex;
    /**
     * Pixels to move toward smaller x each tick; updateMovement applies it only when it exceeds
     * moveDirection.
     */
    public static byte pendingMove;
    /**
     * Pixels to move toward larger x each tick, applied only when it exceeds pendingMove;
     * beginAdvance sets it to 2.
     */
    public static byte moveDirection;
    public static Image gaugeFillImage;
    /**
     * إطار المؤشر
     */
    public static Image gaugeFrameImage;
    /**
     * Vertical shift for the hit effect, taken from the struck monster's animation minY.
     */
    public static int yOffset;
    public static int weaponIndex;
    /**
     * Health shown by the gauge; addGauge caps it at 100 and damage clamps it at 0.
     */
    public static int gaugeValue;
    /**
     * Map position of the last monster hit, where the secondary animation is drawn.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Ticks left in the death sequence; startDying sets 50 and updateTick counts it down to 0.
     */
    public static int invincibleTimer;
    /**
     * Facing: 1 after advancing (x grows), 0 after retreating; it selects which animation of each
     * pair is used.
     */
    public static int forwardFlag;
    /**
     * Charge counter: -5 means reset, each tick with the key held adds one up to 10, and renderHud
     * draws the charge bar only above 0.
     */
    public static int charge;
    public static boolean dead;
    /**
     * Value returned by updateTick to report an event; advanceStage sets 2 when a further stage
     * exists.
     */
    public static int resultCode;
    public static int drawX;
    public static int drawY;
    /**
     * Primary actor visibility saved while renderActors hides the actors, restored on later calls.
     */
    public static boolean savedVisible;
    public static Image chargeImage;
    /**
     * Counts ticks toward the next 5-point health refill, given every 50 ticks.
     */
    public static int frameCounter;
    public static int stageMarkerA;
    public static int stageMarkerB;
    /**
     * Signed x shift applied in the current tick; updateMovement resets it to 0 first.
     */
    public static int scrollDistance;
    /**
     * Actor's map x, the left edge of its sprite box; scrollY is its map y.
     */
    public static int scrollX;
    public static int scrollY;
    public static int strikeCharge;
    /**
     * Index into LevelManager.hudSprites of the icon drawn at the top right.
     */
    public static int weaponIcon;
    /**
     * Base damage per weapon index; resetState fills 10, 15, 20, 25.
     */
    public static int[] weaponPower;
    /**
     * Highest weapon index the player may select; nextWeapon wraps after it.
     */
    public static int maxWeapon;
    /**
     * Maps weapon index to animation set type; resetState fills 0 to 3 in order.
     */
    public static int[] weaponTypes;

    static {
        // Start with no stage markers, no hit effect, facing forward and no registered strike; the
        // weapon arrays stay null until resetState runs.
        stageMarkerA = -1;
        stageMarkerB = -1;
        GameState.resultCode = 0;
        GameState.stageIndex = 0;
        GameState.secondaryActorIndex = -1;
        GameState.forwardFlag = 1;
        GameState.previousMode = -1;
        GameState.savedVisible = true;
    }

    /**
     * يعيد إلى المؤشر حيويته
     * @param hp - مقدار الحيوية المراد إعادتها
     */
    public static void addGauge(final int hp) {
        // Caps at 100, e.g. 98 plus 5 gives 100; a negative amount is added without a lower bound.
        GameState.gaugeValue += hp;
        if (GameState.gaugeValue >= 100) {
            GameState.gaugeValue = 100;
        }
    }

    /**
     * Passes the actor's x and width to LevelManager.checkHits and reports whether it returned
     * nonzero; the third argument is true only for the strike test in updateMovement.
     */
    private static boolean tryMove(final int x, final int w, final boolean attacking, final boolean enabled) {
        if (LevelManager.checkHits(x, w, attacking, enabled) != 0) {
            return true;
        }
        return false;
    }

    /**
     * يقوم بعملية رسم اللاعب
     * @param g -لمرر الرسومي
     * @param mapX -إحداثي الخريطة على المحور السيني
     * @param mapY -إحداثي الخريطة على المحور الصادي
     * @param drawFlag -القيمة 127 مع الحالة 4 تخفي اللاعب
     */
    public static void renderActors(final Graphics g, final int mapX, final int mapY, final byte drawFlag) {
        // With flag 127 while GameCanvas2.gameState is 4, the primary actor's active flag is
        // remembered and both actors are hidden. Any other call restores both from that saved
        // flag, except while dead, when updateMovement controls the death animation's visibility.
        if (drawFlag == 127 && GameCanvas2.gameState == 4) {
            GameState.savedVisible = LevelManager.heroSprites[GameState.currentActorIndex].active;
            LevelManager.heroSprites[GameState.currentActorIndex].active = false;
            if (GameState.secondaryActorIndex != -1) {
                LevelManager.heroSprites[GameState.secondaryActorIndex].active = false;
            }
        } else if (!GameState.dead) {
            LevelManager.heroSprites[GameState.currentActorIndex].active = GameState.savedVisible;
            if (GameState.secondaryActorIndex != -1) {
                LevelManager.heroSprites[GameState.secondaryActorIndex].active = GameState.savedVisible;
            }
        }
        // Screen position is map position minus the map offset; drawX and drawY are left holding
        // the last drawn position.
        GameState.drawX = GameState.scrollX - mapX;
        GameState.drawY = GameState.scrollY - mapY;
        LevelManager.heroSprites[GameState.currentActorIndex].paint(g, GameState.drawX, GameState.drawY);
        if (GameState.secondaryActorIndex != -1) {
            // The hit effect is drawn at the struck monster shifted by yOffset and dropped once
            // its animation has looped, so it plays once.
            GameState.drawX = GameState.targetX - mapX;
            GameState.drawY = GameState.targetY - mapY;
            GameState.drawY += GameState.yOffset;
            LevelManager.heroSprites[GameState.secondaryActorIndex].paint(g, GameState.drawX, GameState.drawY);
            if (LevelManager.heroSprites[GameState.secondaryActorIndex].looped) {
                GameState.secondaryActorIndex = -1;
            }
        }
    }

    /**
     * يقوم بعملية رسم الجزء العلوي في الشاشة
     * @param g -لمرر الرسومي
     * @param screenWidth -طول الشاشة
     */
    public static void renderHud(final Graphics g, final int screenWidth) {
        // The HUD panel (hudSprites[2]) is painted at the top left; the gauges start at its right
        // edge.
        final int panelWidth = LevelManager.hudSprites[2].width;
        // Top of the gauge frame: half the panel height minus half the frame height minus one,
        // e.g. panel 30 and frame 10 give 15 - 5 - 1 = 9.
        int i = LevelManager.hudSprites[2].height >> 1;
        i -= (GameState.gaugeFrameImage.getHeight() >> 1);
        --i;
        // The charge bar sits below the frame and is clipped to charge tenths of its width, e.g.
        // width 40 and charge 5 show 20 pixels; it is drawn before the panel.
        if (GameState.charge > 0) {
            final int y = i + GameState.gaugeFrameImage.getHeight() + GameState.chargeImage.getHeight();
            g.setClip(panelWidth, y, GameState.chargeImage.getWidth() * GameState.charge / 10, 255);
            g.drawImage(GameState.chargeImage, panelWidth, y, 20);
        }
        LevelManager.hudSprites[2].paint(g, 0, 0);
        // Reset the partial charge clip before drawing the frame.
        g.setClip(0, 0, 255, 255);
        g.drawImage(GameState.gaugeFrameImage, panelWidth, i, 20);
        // The fill is centred vertically in the frame and clipped to gaugeValue percent of its
        // width, e.g. width 60 and health 33 show 19 pixels (1980 / 100 truncated); it is not
        // drawn while dead.
        final int y2 = i + (GameState.gaugeFrameImage.getHeight() - GameState.gaugeFillImage.getHeight()) / 2;
        g.setClip(panelWidth, y2, GameState.gaugeFillImage.getWidth() * GameState.gaugeValue / 100, 255);
        if (!GameState.dead) {
            g.drawImage(GameState.gaugeFillImage, panelWidth, y2, 20);
        }
        // Weapon icon is right-aligned to the screen edge at the top.
        LevelManager.hudSprites[GameState.weaponIcon].paint(g, screenWidth - LevelManager.hudSprites[GameState.weaponIcon].width, 0);
    }

    /**
     * يزيد العداد ما دام keyIdle غير مفعّل، وعند تفعيله ينتقل إلى الحالة 1 ويبدّل حركة اللاعب
     */
    public static void chargeHardStrike() {
        // Each call while the key is held adds one to charge up to 10; the call that sees keyIdle
        // releases the hard strike as mode 1. Dead actors and actors being hit (mode 4) ignore it.
        if (!GameState.dead && GameState.mode != 4) {
            if (!GameView.keyIdle && GameState.charge < 10) {
                ++GameState.charge;
            }
            // Zeroes movement and turns a move or finished strike back to idle, because the
            // mapping below only converts idle indices.
            resetTransient();
            if (GameView.keyIdle) {
                GameState.mode = 1;
                // Each weapon type plays its own sound and swaps its idle pair for the hard-strike
                // pair, e.g. type 0 idle 1 becomes 6 and idle 0 becomes 7; any other index is
                // kept.
                if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                    GameCanvas2.playSoundOnce(4);
                    if (GameState.currentActorIndex == 1) {
                        GameState.currentActorIndex = 6;
                    } else if (GameState.currentActorIndex == 0) {
                        GameState.currentActorIndex = 7;
                    }
                    // Stores the charge reached before the reset to -5; if charge is already -5
                    // the earlier strikeCharge stays. A release after two held ticks stores -3,
                    // which applyAttack ignores since only positive values add power.
                    if (GameState.charge != -5) {
                        GameState.strikeCharge = GameState.charge;
                    }
                    GameState.charge = -5;
                } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                    GameCanvas2.playSoundOnce(5);
                    if (GameState.currentActorIndex == 12) {
                        GameState.currentActorIndex = 18;
                    } else if (GameState.currentActorIndex == 13) {
                        GameState.currentActorIndex = 19;
                    }
                    if (GameState.charge != -5) {
                        GameState.strikeCharge = GameState.charge;
                    }
                    GameState.charge = -5;
                } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                    GameCanvas2.playSoundOnce(6);
                    if (GameState.currentActorIndex == 20) {
                        GameState.currentActorIndex = 26;
                    } else if (GameState.currentActorIndex == 21) {
                        GameState.currentActorIndex = 27;
                    }
                    if (GameState.charge != -5) {
                        GameState.strikeCharge = GameState.charge;
                    }
                    GameState.charge = -5;
                } else {
                    // A weapon type outside 0 to 3 leaves here without restarting an animation.
                    if (GameState.weaponTypes[GameState.weaponIndex] != 3) {
                        return;
                    }
                    GameCanvas2.playSoundOnce(7);
                    if (GameState.currentActorIndex == 40) {
                        GameState.currentActorIndex = 46;
                    } else if (GameState.currentActorIndex == 41) {
                        GameState.currentActorIndex = 47;
                    }
                    if (GameState.charge != -5) {
                        GameState.strikeCharge = GameState.charge;
                    }
                    GameState.charge = -5;
                }
                // Clearing looped makes setActorState wait for the new strike animation to finish
                // before returning to idle.
                LevelManager.heroSprites[GameState.currentActorIndex].looped = false;
            }
        }
    }

    /**
     * تقوم بإعداد كل الأمور اللازمة عند العودة إلى الخلف
     */
    public static void beginRetreat() {
        // Ignored while a strike animation (mode 1 or 2) is still running, while being hit (mode
        // 4) or while dead; the step sizes are zeroed in those cases.
        if ((GameState.mode == 1 || GameState.mode == 2) && !LevelManager.heroSprites[GameState.currentActorIndex].looped) {
            GameState.pendingMove = 0;
            GameState.moveDirection = 0;
            return;
        }
        if (GameState.mode == 4 || GameState.dead) {
            GameState.pendingMove = 0;
            GameState.moveDirection = 0;
            return;
        }
        // Mode 5 with the retreat animation of the weapon type and charge reset; facing becomes 0,
        // and pendingMove 2 makes updateMovement lower x by 2 pixels per tick (delta 0 - 2 = -2).
        GameState.mode = 5;
        GameState.charge = -5;
        if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
            GameState.currentActorIndex = 2;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
            GameState.currentActorIndex = 15;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
            GameState.currentActorIndex = 23;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
            GameState.currentActorIndex = 43;
        }
        GameState.forwardFlag = 0;
        GameState.pendingMove = 2;
        GameState.moveDirection = 0;
    }

    /**
     * تقوم بإعداد كل الأمور اللازمة عند التقديم
     */
    public static void beginAdvance() {
        // Same guards as beginRetreat.
        if ((GameState.mode == 1 || GameState.mode == 2) && !LevelManager.heroSprites[GameState.currentActorIndex].looped) {
            GameState.pendingMove = 0;
            GameState.moveDirection = 0;
            return;
        }
        if (GameState.mode == 4 || GameState.dead) {
            GameState.pendingMove = 0;
            GameState.moveDirection = 0;
            return;
        }
        // Mode 6 with the advance animation; facing becomes 1 and x grows by 2 pixels per tick
        // (delta 2 - 0 = 2).
        GameState.mode = 6;
        GameState.charge = -5;
        if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
            GameState.currentActorIndex = 3;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
            GameState.currentActorIndex = 14;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
            GameState.currentActorIndex = 22;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
            GameState.currentActorIndex = 42;
        }
        GameState.forwardFlag = 1;
        GameState.pendingMove = 0;
        GameState.moveDirection = 2;
    }

    /**
     * يزيد العداد ما دام keyIdle غير مفعّل، وعند تفعيله ينتقل إلى الحالة 2 ويبدّل حركة اللاعب
     */
    public static void chargeStrike() {
        // Same charge-and-release cycle as chargeHardStrike, but the release sets mode 2 and uses
        // the normal strike animations, e.g. type 1 idle 12 becomes 16 and 13 becomes 17.
        if (GameState.dead || GameState.mode == 4) {
            return;
        }
        if (!GameView.keyIdle && GameState.charge < 10) {
            ++GameState.charge;
        }
        resetTransient();
        if (GameView.keyIdle) {
            GameState.mode = 2;
            if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                GameCanvas2.playSoundOnce(4);
                if (GameState.currentActorIndex == 1) {
                    GameState.currentActorIndex = 4;
                } else if (GameState.currentActorIndex == 0) {
                    GameState.currentActorIndex = 5;
                }
                if (GameState.charge != -5) {
                    GameState.strikeCharge = GameState.charge;
                }
                GameState.charge = -5;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                GameCanvas2.playSoundOnce(5);
                if (GameState.currentActorIndex == 12) {
                    GameState.currentActorIndex = 16;
                } else if (GameState.currentActorIndex == 13) {
                    GameState.currentActorIndex = 17;
                }
                if (GameState.charge != -5) {
                    GameState.strikeCharge = GameState.charge;
                }
                GameState.charge = -5;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                GameCanvas2.playSoundOnce(6);
                if (GameState.currentActorIndex == 20) {
                    GameState.currentActorIndex = 24;
                } else if (GameState.currentActorIndex == 21) {
                    GameState.currentActorIndex = 25;
                }
                if (GameState.charge != -5) {
                    GameState.strikeCharge = GameState.charge;
                }
                GameState.charge = -5;
            } else {
                if (GameState.weaponTypes[GameState.weaponIndex] != 3) {
                    return;
                }
                GameCanvas2.playSoundOnce(7);
                if (GameState.currentActorIndex == 40) {
                    GameState.currentActorIndex = 44;
                } else if (GameState.currentActorIndex == 41) {
                    GameState.currentActorIndex = 45;
                }
                if (GameState.charge != -5) {
                    GameState.strikeCharge = GameState.charge;
                }
                GameState.charge = -5;
            }
            LevelManager.heroSprites[GameState.currentActorIndex].looped = false;
        }
    }

    /**
     * يعيد اللاعب إلى حركة الوقوف ويصفّر مقدار الحركة
     */
    public static void resetTransient() {
        // During a hit (mode 4) nothing changes so the hit animation can finish; otherwise the
        // actor goes back toward idle and both step sizes become 0.
        if (GameState.mode == 4) {
            return;
        }
        setActorState(false);
        GameState.moveDirection = 0;
        GameState.pendingMove = 0;
    }

    /**
     * يعيد إحداثي منتصف العنصر على المحور السيني
     */
    public static int getCenterX() {
        // Adds half the loaded width, e.g. x 100 and width 24 give 112.
        return GameState.scrollX + (getActorSize(true) >> 1);
    }

    /**
     * يعيد طول العنصر
     */
    public static int getActorSize(final boolean loaded) {
        // true reads the sprite's loadedWidth, false its width; updateMovement uses both for
        // different edge checks.
        if (loaded) {
            return LevelManager.heroSprites[GameState.currentActorIndex].loadedWidth;
        }
        return LevelManager.heroSprites[GameState.currentActorIndex].width;
    }

    /**
     * يعيد المتغيرات الرئيسية للألعاب لقيمتها الابتدائية
     */
    public static void resetState() {
        // Fresh game: position, movement and stage at zero, four weapons with powers 10 to 25,
        // only weapon 0 unlocked (all four in godMode), full health and charge reset.
        GameState.scrollX = (GameState.scrollY = 0);
        GameState.scrollDistance = 0;
        final byte zero = 0;
        GameState.pendingMove = zero;
        GameState.moveDirection = zero;
        GameState.resultCode = 0;
        GameState.stageIndex = 0;
        GameState.weaponTypes = new int[4];
        GameState.weaponPower = new int[4];
        GameState.maxWeapon = 0;
        if (GameCanvas2.godMode) {
            GameState.maxWeapon = 3;
        }
        GameState.weaponTypes[0] = 0;
        GameState.weaponTypes[1] = 1;
        GameState.weaponTypes[2] = 2;
        GameState.weaponTypes[3] = 3;
        GameState.weaponPower[0] = 10;
        GameState.weaponPower[1] = 15;
        GameState.weaponPower[2] = 20;
        GameState.weaponPower[3] = 25;
        GameState.weaponIndex = 0;
        GameState.weaponIcon = 0;
        GameState.charge = -5;
        GameState.gaugeValue = 100;
    }

    /**
     * يقوم بعملية تحميل تقدم اللعب من التخزين
     */
    public static void loadSave() {
        // Defaults come first, so a missing or unreadable record still leaves a usable state.
        resetState();
        try {
            final RecordStore saveRecord = RecordStore.openRecordStore("hsv3", true);
            // Record 1 holds four bytes in the order saveProgress writes them: stage, highest
            // unlocked weapon, weaponIndex, weaponIcon.
            if (saveRecord.getNumRecords() != 0) {
                final byte[] data = saveRecord.getRecord(1);
                final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
                GameState.stageIndex = inputStream.readByte();
                GameState.maxWeapon = inputStream.readByte();
                // godMode unlocks all four weapons whatever the saved byte says.
                if (GameCanvas2.godMode) {
                    GameState.maxWeapon = 3;
                }
                GameState.weaponIndex = inputStream.readByte();
                GameState.weaponIcon = inputStream.readByte();
                inputStream.close();
            }
            saveRecord.closeRecordStore();
        }
        catch (Exception ex) {
        }
        // Any exception above is swallowed; the actor then starts facing forward in the idle
        // animation of the loaded weapon.
        GameState.forwardFlag = 1;
        setActorState(true);
    }

    /**
     * يقوم بالتعامل مع عناصر اللعبة التي يصطدم معها
     * @param entity -العنصر الحالي في اللعبة
     * @return 1 في حال إتمام عملية الاصطدام وإلا يعيد 0
     */
    public static int handleHit(final Entity entity) {
        // Entity type 4 ends the stage. Any other entity is collected only while advancing or
        // retreating (mode 5 or 6): it is deactivated, the next weapon is unlocked and equipped
        // (godMode already has all), and the move is restarted so its animation matches the new
        // weapon type.
        if (entity.actionType != 4) {
            if (GameState.mode == 5 || GameState.mode == 6) {
                entity.active = false;
                if (!GameCanvas2.godMode) {
                    ++GameState.maxWeapon;
                    GameState.weaponIndex = GameState.maxWeapon;
                }
                updateWeaponIcon();
                if (GameState.mode == 5) {
                    beginRetreat();
                } else if (GameState.mode == 6) {
                    beginAdvance();
                }
                // 1 only when an entity was collected; type 4 and entities met in other modes give
                // 0.
                return 1;
            }
        } else {
            advanceStage((byte)(-1));
        }
        return 0;
    }

    /**
     * ينتقل إلى السلاح التالي ويعود إلى الأول بعد تجاوز maxWeapon
     */
    public static void nextWeapon() {
        // Cycles 0 to maxWeapon, e.g. with maxWeapon 2 the order is 0, 1, 2, 0. Ignored while
        // dead; the actor is set to the new weapon's idle animation.
        if (GameState.dead) {
            return;
        }
        ++GameState.weaponIndex;
        if (GameState.weaponIndex > GameState.maxWeapon) {
            GameState.weaponIndex = 0;
        }
        updateWeaponIcon();
        setActorState(true);
    }

    /**
     * يقوم بمتابعة مهام الموت للمستوى الحالي
     */
    private static void startDying() {
        // Plays sound 2 and picks the dying animation by facing and weapon type: facing 0 gives
        // 10, 32, 34, 51 and facing 1 gives 11, 33, 35, 50.
        GameCanvas2.playSoundOnce(2);
        if (GameState.forwardFlag == 0) {
            if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                GameState.currentActorIndex = 10;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                GameState.currentActorIndex = 32;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                GameState.currentActorIndex = 34;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
                GameState.currentActorIndex = 51;
            }
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
            GameState.currentActorIndex = 11;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
            GameState.currentActorIndex = 33;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
            GameState.currentActorIndex = 35;
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
            GameState.currentActorIndex = 50;
        }
        // The death sequence lasts 50 ticks; the animation restarts at frame 0 and is made active
        // even if renderActors had hidden it.
        GameState.invincibleTimer = 50;
        GameState.dead = true;
        LevelManager.heroSprites[GameState.currentActorIndex].looped = false;
        LevelManager.heroSprites[GameState.currentActorIndex].active = true;
        LevelManager.heroSprites[GameState.currentActorIndex].sequence = 0;
    }

    /**
     * تقوم بإعداد العناصر اللازمة والبداية للمرحلة الحالية
     * @param init -عند القيمة true يجري عملية اعداد عناصر اللعبة
     */
    public static void setActorState(final boolean init) {
        // Kept to detect whether the index changes below.
        final int currentActorIndex = GameState.currentActorIndex;
        // With init, pick the idle animation for the weapon type and facing and force mode 0, e.g.
        // type 2 facing 1 gives 20.
        if (init) {
            if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                GameState.currentActorIndex = ((GameState.forwardFlag == 0) ? 0 : 1);
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                GameState.currentActorIndex = ((GameState.forwardFlag == 0) ? 13 : 12);
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                GameState.currentActorIndex = ((GameState.forwardFlag == 0) ? 21 : 20);
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
                GameState.currentActorIndex = ((GameState.forwardFlag == 0) ? 41 : 40);
            }
            GameState.mode = 0;
            return;
        }
        // Without init, advance and retreat animations go straight back to idle, while strike and
        // hard-strike animations wait until looped; for type 0, 3 becomes 1, 2 becomes 0, 4 or 6
        // become 1 and 5 or 7 become 0 once finished. Hit and dying indices are left as they are.
        if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
            if (GameState.currentActorIndex == 3) {
                GameState.currentActorIndex = 1;
            } else if (GameState.currentActorIndex == 2) {
                GameState.currentActorIndex = 0;
            } else if (LevelManager.heroSprites[GameState.currentActorIndex].looped) {
                if (GameState.currentActorIndex == 4 || GameState.currentActorIndex == 6) {
                    GameState.currentActorIndex = 1;
                } else if (GameState.currentActorIndex == 5 || GameState.currentActorIndex == 7) {
                    GameState.currentActorIndex = 0;
                }
            }
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
            if (GameState.currentActorIndex == 14) {
                GameState.currentActorIndex = 12;
            } else if (GameState.currentActorIndex == 15) {
                GameState.currentActorIndex = 13;
            } else if (LevelManager.heroSprites[GameState.currentActorIndex].looped) {
                if (GameState.currentActorIndex == 16 || GameState.currentActorIndex == 18) {
                    GameState.currentActorIndex = 12;
                } else if (GameState.currentActorIndex == 17 || GameState.currentActorIndex == 19) {
                    GameState.currentActorIndex = 13;
                }
            }
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
            if (GameState.currentActorIndex == 22) {
                GameState.currentActorIndex = 20;
            } else if (GameState.currentActorIndex == 23) {
                GameState.currentActorIndex = 21;
            } else if (LevelManager.heroSprites[GameState.currentActorIndex].looped) {
                if (GameState.currentActorIndex == 24 || GameState.currentActorIndex == 26) {
                    GameState.currentActorIndex = 20;
                } else if (GameState.currentActorIndex == 25 || GameState.currentActorIndex == 27) {
                    GameState.currentActorIndex = 21;
                }
            }
        } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
            if (GameState.currentActorIndex == 42) {
                GameState.currentActorIndex = 40;
            } else if (GameState.currentActorIndex == 43) {
                GameState.currentActorIndex = 41;
            } else if (LevelManager.heroSprites[GameState.currentActorIndex].looped) {
                if (GameState.currentActorIndex == 44 || GameState.currentActorIndex == 46) {
                    GameState.currentActorIndex = 40;
                } else if (GameState.currentActorIndex == 45 || GameState.currentActorIndex == 47) {
                    GameState.currentActorIndex = 41;
                }
            }
        }
        // Only a real change clears previousMode, so the next strike may hit again, and returns
        // mode to 0.
        if (currentActorIndex != GameState.currentActorIndex) {
            GameState.previousMode = -1;
            GameState.mode = 0;
        }
    }

    /**
     * تقوم بمهام الهاجم بشكل عام
     * @param monster -العدو المهاجم
     * @return 0 عند إفشال الهجوم
     */
    public static int applyAttack(final Monster monster) {
        // Monster types 8 and 11 are not hit in modes 2 or 3, which return 0.
        if ((GameState.mode == 2 || GameState.mode == 3) && (monster.type == 8 || monster.type == 11)) {
            return 0;
        }
        // Damage is the weapon's base power plus strikeCharge when positive; mode 1 adds 70
        // percent, mode 3 forces 1 and godMode 150. E.g. power 15, strikeCharge 6 and mode 1 give
        // 21 + 1470 / 100 = 35.
        int power = GameState.weaponPower[GameState.weaponIndex];
        if (GameState.strikeCharge > 0) {
            power += GameState.strikeCharge;
            // Charged hits use effect 36 or 37 by facing and push the monster back by strikeCharge
            // in mode 2 or knock it back in mode 1; uncharged hits use 38 or 39.
            GameState.secondaryActorIndex = ((GameState.forwardFlag == 1) ? 36 : 37);
            if (GameState.mode == 2) {
                monster.pushBack(GameState.strikeCharge);
            } else if (GameState.mode == 1) {
                monster.knockBack(GameState.strikeCharge);
            }
        } else {
            GameState.secondaryActorIndex = ((GameState.forwardFlag == 1) ? 38 : 39);
        }
        if (GameState.mode == 1) {
            power += 70 * power / 100;
        }
        if (GameState.mode == 3) {
            power = 1;
        }
        if (GameCanvas2.godMode) {
            power = 150;
        }
        // The effect is drawn at the monster's position; types 8 and 11 get no vertical shift.
        GameState.targetX = monster.posX;
        GameState.targetY = monster.posY;
        GameState.yOffset = ((monster.type != 11 && monster.type != 8) ? monster.anim.minY : 0);
        monster.takeDamage(power, GameState.strikeCharge);
        return 1;
    }

    /**
     * تقوم بالإنتقال لمرحلة جديدة
     * @param beatAll -رقم المرحلة الجديدة، أو -1 للانتقال إلى المرحلة التالية
     */
    public static void advanceStage(final byte beatAll) {
        // Does nothing once the final text is showing. -1 moves to the next stage and any other
        // value jumps to that stage; the stage markers are cleared either way.
        if (LevelManager.showingFinalText) {
            return;
        }
        GameState.stageMarkerA = (GameState.stageMarkerB = -1);
        byte stageIndex;
        if (beatAll == -1) {
            stageIndex = ++GameState.stageIndex;
        } else {
            stageIndex = beatAll;
        }
        GameState.stageIndex = stageIndex;
        // Past the last level, only track 3 is kept, played looping (-1), and the final text is
        // shown. Otherwise only track 1 is kept and played once, and resultCode 2 is set for
        // updateTick to return.
        if (GameState.stageIndex >= LevelManager.levelCount) {
            GameCanvas2.sounds.preload(new int[] { 3 });
            GameCanvas2.playSound(3, -1);
            LevelManager.showingFinalText = true;
        } else {
            GameCanvas2.sounds.preload(new int[] { 1 });
            GameCanvas2.playSoundOnce(1);
            GameState.resultCode = 2;
        }
        // With sound on, the calling thread blocks for 1500 ms.
        if (MusicPlayer.soundEnabled) {
            try {
                Thread.sleep(1500L);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * حفظ تقدم اللعبة في الهاتف
     */
    public static void saveProgress() {
        // Writes stage, unlock byte, weaponIndex and weaponIcon as four bytes into record 1,
        // adding the record on the first save. In godMode weaponIndex fills the unlock slot;
        // loadSave replaces that slot with 3 in godMode.
        RecordStore saveRecord = null;
        try {
            saveRecord = RecordStore.openRecordStore("hsv3", true);
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream outputStream = new DataOutputStream(byteStream);
            outputStream.writeByte(GameState.stageIndex);
            if (GameCanvas2.godMode) {
                outputStream.writeByte(GameState.weaponIndex);
            } else {
                outputStream.writeByte(GameState.maxWeapon);
            }
            outputStream.writeByte(GameState.weaponIndex);
            outputStream.writeByte(GameState.weaponIcon);
            // DataOutputStream writes straight into the byte stream, so the array is complete
            // before close.
            final byte[] array = byteStream.toByteArray();
            outputStream.close();
            if (saveRecord.getNumRecords() == 0) {
                saveRecord.addRecord(array, 0, array.length);
            } else {
                saveRecord.setRecord(1, array, 0, array.length);
            }
        }
        catch (Exception ex) {}
        finally {
            // Errors are ignored, and the store is closed whenever it was opened.
            try {
                if (saveRecord != null) saveRecord.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * إعداد المؤشرات اللازمة لتضرر اللاعب من الهجمات اأخرى
     * @param amount -قيمة التضرر
     */
    public static void damage(final int amount) {
        // Outside a strike (mode 1 or 2) the actor enters mode 4, loses any charge and plays the
        // hit animation chosen by facing and weapon type; during a strike only health drops.
        if (GameState.mode != 1 && GameState.mode != 2) {
            GameState.mode = 4;
            GameState.charge = -5;
            GameState.strikeCharge = 0;
            if (GameState.forwardFlag == 0) {
                if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                    GameState.currentActorIndex = 9;
                } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                    GameState.currentActorIndex = 29;
                } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                    GameState.currentActorIndex = 31;
                } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
                    GameState.currentActorIndex = 49;
                }
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 0) {
                GameState.currentActorIndex = 8;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 1) {
                GameState.currentActorIndex = 28;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 2) {
                GameState.currentActorIndex = 30;
            } else if (GameState.weaponTypes[GameState.weaponIndex] == 3) {
                GameState.currentActorIndex = 48;
            }
            LevelManager.heroSprites[GameState.currentActorIndex].looped = false;
        }
        // Health at or below zero starts the death sequence and is clamped, e.g. 10 minus 25 gives
        // 0.
        GameState.gaugeValue -= amount;
        if (GameState.gaugeValue <= 0) {
            startDying();
            GameState.gaugeValue = 0;
        }
    }

    /**
     * تقوم بإعداد الأمور اللازمة لكل إطار جديد في اللعبة
     * @return قيمة resultCode
     */
    public static int updateTick() {
        // invincibleTimer counts down and stays at 0; every 50th tick refills 5 health; then
        // movement, collisions and the stage exit run, and resultCode is returned, 0 when nothing
        // happened.
        --GameState.invincibleTimer;
        if (GameState.invincibleTimer <= 0) {
            GameState.invincibleTimer = 0;
        }
        ++GameState.frameCounter;
        if (GameState.frameCounter >= 50) {
            GameState.frameCounter = 0;
            addGauge(5);
        }
        updateMovement();
        if (GameState.resultCode != 0) {
            return GameState.resultCode;
        }
        return 0;
    }

    /**
     * يقوم بمتابعة الحركة في المراحل كلها
     */
    private static void updateMovement() {
        // Stage exit: while advancing with the right edge within 5 pixels of the map end, or on
        // the last level within 50 pixels in any mode.
        if ((GameState.mode == 6 && GameState.scrollX + getActorSize(false) >= LevelManager.mapWidthPixels - 5) || (GameState.stageIndex == LevelManager.levelCount - 1 && GameState.scrollX + getActorSize(false) >= LevelManager.mapWidthPixels - 50)) {
            advanceStage((byte)(-1));
            return;
        }
        // While dead, on the last death frame the actor stays hidden until the timer runs out.
        if (GameState.dead && LevelManager.heroSprites[GameState.currentActorIndex].sequence == LevelManager.heroSprites[GameState.currentActorIndex].frames.length - 1 && GameState.invincibleTimer > 0) {
            LevelManager.heroSprites[GameState.currentActorIndex].active = false;
            return;
        }
        // Once the timer is over, revive facing forward in idle with 33 health, update the camera
        // and make the actors visible again.
        if (GameState.dead && GameState.invincibleTimer <= 0) {
            GameState.dead = false;
            GameState.forwardFlag = 1;
            setActorState(true);
            GameState.gaugeValue = 33;
            LevelManager.updateCamera();
            GameState.savedVisible = true;
        }
        // A finished hit animation returns to idle.
        if (GameState.mode == 4 && LevelManager.heroSprites[GameState.currentActorIndex].looped) {
            setActorState(true);
        }
        GameState.scrollDistance = 0;
        final int actorSize = getActorSize(false);
        // Positive means a step toward larger x by moveDirection, negative a step toward smaller x
        // by pendingMove, zero no move.
        final int delta = GameState.moveDirection - GameState.pendingMove;
        // A strike is tested (third argument true) in mode 3 always, or in mode 1 or 2 when the
        // animation is on the frame from selectActorKind and this mode has not hit yet; a hit
        // records previousMode so the same strike cannot hit twice. Every other tick runs the
        // non-strike check.
        if ((LevelManager.heroSprites[GameState.currentActorIndex].sequence != selectActorKind() || GameState.previousMode == GameState.mode || (GameState.mode != 1 && GameState.mode != 2)) && GameState.mode != 3) {
            tryMove(GameState.scrollX, actorSize, false, true);
        } else if (tryMove(GameState.scrollX, actorSize, true, true)) {
            GameState.previousMode = GameState.mode;
        }
        // Stops before the right edge would reach map width minus loaded width, e.g. map 500,
        // width 20, x 477 and step 2: 479 < 480 so x becomes 479, then 481 stops.
        if (delta > 0) {
            if (GameState.scrollX + GameState.moveDirection >= LevelManager.mapWidthPixels - getActorSize(true)) {
                return;
            }
            GameState.scrollDistance += GameState.moveDirection;
            GameState.scrollX += GameState.moveDirection;
        } else {
            // Stops when x minus the step would be 0 or less, e.g. x 3 becomes 1, then 1 - 2 = -1
            // stops.
            if (delta >= 0 || GameState.scrollX - GameState.pendingMove <= 0) {
                return;
            }
            GameState.scrollDistance -= GameState.pendingMove;
            GameState.scrollX -= GameState.pendingMove;
        }
    }

    /**
     * Animation frame at which a strike is tested: 4 for weapon index 0 in mode 2 facing 1 and for
     * weapon index 2 in mode 2, 5 in the other cases for indices 0 to 3, and 0 for any other
     * index.
     */
    private static int selectActorKind() {
        if (GameState.weaponIndex == 0) {
            if (GameState.mode == 2) {
                if (GameState.forwardFlag == 1) {
                    return 4;
                }
                return 5;
            } else {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            }
        } else if (GameState.weaponIndex == 1) {
            if (GameState.mode == 2) {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            } else {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            }
        } else if (GameState.weaponIndex == 2) {
            if (GameState.mode == 2) {
                if (GameState.forwardFlag == 1) {
                    return 4;
                }
                return 4;
            } else {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            }
        } else if (GameState.weaponIndex == 3) {
            if (GameState.mode == 2) {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            } else {
                if (GameState.forwardFlag == 1) {
                    return 5;
                }
                return 5;
            }
        } else {
            return 0;
        }
    }

    /**
     * Map x of the actor's visible left edge, shifted by the sprite's minX.
     */
    public static int getActorOffsetX() {
        return GameState.scrollX + LevelManager.heroSprites[GameState.currentActorIndex].minX;
    }

    /**
     * Map x of the right edge: left edge plus width plus minX.
     */
    public static int getTotalX() {
        return GameState.scrollX + getActorSize(false) + LevelManager.heroSprites[GameState.currentActorIndex].minX;
    }

    /**
     * Maps weapon index to HUD sprite as 0, 1, 3, 4, skipping 2, which renderHud paints as the
     * panel; any other index keeps the previous icon.
     */
    private static void updateWeaponIcon() {
        if (GameState.weaponIndex == 0) {
            GameState.weaponIcon = 0;
        } else if (GameState.weaponIndex == 0) {
            GameState.weaponIcon = 0;
        } else if (GameState.weaponIndex == 1) {
            GameState.weaponIcon = 1;
        } else if (GameState.weaponIndex == 2) {
            GameState.weaponIcon = 3;
        } else if (GameState.weaponIndex == 3) {
            GameState.weaponIcon = 4;
        }
    }
}
