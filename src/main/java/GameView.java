/*
 * Full-screen game canvas that turns device key presses into bits of the static pressedKeys mask
 * and pushes each finished frame to the display. keyPressed ORs in one bit per key or game action
 * and clears the bits for the opposite direction. A second left or right press that arrives while
 * keyRepeatCount is still below 6 sets a separate repeat bit instead. The constructor must run
 * before flushFrame, because it stores the single instance and the off-screen Graphics that
 * GameCanvas2.paintScreen draws into.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
   public static int softKeyLeft = -6;
   public static int softKeyLeftAlt = 0;
   public static int softKeyRight = -7;
   public static int softKeyRightAlt = 0;
   public static int keyCode;
   public static boolean keyIdle;
   public static Graphics graphics;
   public static int screenHeight = 128;
   public static int flags = 0;
   /**
    * Bit mask of presses: 1 key1, 2 up, 4 key3, 8 left, 16 fire, 32 right, 128 down, 1024 left
    * repeat, 2048 right repeat, 4096 star, 8192 pound, 0x4000 and 0x8000 soft keys, 65536 key0.
    */
   public static int pressedKeys;
   /**
    * Starts at 6, so the first left or right press after launch can never count as a repeat.
    */
   public static int keyRepeatCount = 6;
   public static int heldFlags;
   public static GameView instance;
   public static int screenWidth = 128;

   public GameView() {
      // Passing false keeps key events flowing to keyPressed and keyReleased instead of
      // suppressing them.
      super(false);
      instance = this;
      this.setFullScreenMode(true);
      graphics = this.getGraphics();
   }

   public static boolean openUrl(String url) {
      boolean result = false;

      try {
         // platformRequest hands the URL to the device; any exception is swallowed and reported as
         // false.
         result = Main.instance.platformRequest(url);
      } catch (Exception e) {
      }

      return result;
   }

   public void keyPressed(int code) {
      keyCode = code;
      keyIdle = false;
      GameCanvas2.allowInput = true;
      if (code == softKeyLeft || code == softKeyLeftAlt) {
         pressedKeys |= 0x4000;
      } else if (code == softKeyRight || code == softKeyRightAlt) {
         pressedKeys |= 0x8000;
      } else if (code == KEY_NUM0) {
         pressedKeys |= 65536;
         keyRepeatCount = 0;
      } else if (code == KEY_STAR) {
         pressedKeys |= 4096;
         keyRepeatCount = 0;
      } else if (code == KEY_POUND) {
         pressedKeys |= 8192;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM1) {
         pressedKeys |= 1;
         // -2085 clears bits 4, 32 and 2048, so key 1 drops every right-side direction bit.
         pressedKeys &= -2085;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM2) {
         pressedKeys |= 2;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM3) {
         pressedKeys |= 4;
         // -1034 clears bits 1, 8 and 1024, the left-side direction bits.
         pressedKeys &= -1034;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM4) {
         // a repeated left press before the repeat counter reaches 6 sets 0x400 instead
         if ((pressedKeys & 8) != 0 || (heldFlags & 8) != 0) {
            if (keyRepeatCount < 6) {
               pressedKeys |= 1024;
               // Example: left is already held (bit 8) and the counter is at 2, so bit 1024 is
               // set, bit 8 is cleared and the method returns before the plain left handling
               // below.
               pressedKeys &= -2085;
               pressedKeys &= -9;
               keyRepeatCount = 0;
               return;
            }
         }

         pressedKeys |= 8;
         pressedKeys &= -2085;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM5) {
         pressedKeys |= 16;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM6) {
         // a repeated right press before the repeat counter reaches 6 sets 0x800 instead
         if ((pressedKeys & 32) != 0 || (heldFlags & 32) != 0) {
            if (keyRepeatCount < 6) {
               pressedKeys |= 2048;
               pressedKeys &= -1034;
               pressedKeys &= -33;
               keyRepeatCount = 0;
               return;
            }
         }

         pressedKeys |= 32;
         pressedKeys &= -1034;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM7) {
         pressedKeys |= 8;
         // -3109 clears bits 4, 32, 1024 and 2048, so key 7 always sets plain left and never takes
         // the repeat path.
         pressedKeys &= -3109;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM8) {
         pressedKeys |= 128;
         keyRepeatCount = 0;
      } else if (code == KEY_NUM9) {
         pressedKeys |= 32;
         // -3082 clears bits 1, 8, 1024 and 2048, so key 9 sets plain right without the repeat
         // check.
         pressedKeys &= -3082;
         keyRepeatCount = 0;
      } else {
         // Codes not matched above fall back to the device's game-action mapping, which applies
         // the same repeat rules for LEFT and RIGHT.
         switch(this.getGameAction(code)) {
         case UP:
            pressedKeys |= 2;
            keyRepeatCount = 0;
            break;
         case LEFT:
            if ((pressedKeys & 8) != 0 || (heldFlags & 8) != 0) {
               if (keyRepeatCount < 6) {
                  pressedKeys |= 1024;
                  pressedKeys &= -2085;
                  pressedKeys &= -9;
                  keyRepeatCount = 0;
                  return;
               }
            }

            pressedKeys |= 8;
            pressedKeys &= -2085;
            keyRepeatCount = 0;
            break;
         case RIGHT:
            if ((pressedKeys & 32) != 0 || (heldFlags & 32) != 0) {
               if (keyRepeatCount < 6) {
                  pressedKeys |= 2048;
                  pressedKeys &= -1034;
                  pressedKeys &= -33;
                  keyRepeatCount = 0;
                  return;
               }
            }

            pressedKeys |= 32;
            pressedKeys &= -1034;
            keyRepeatCount = 0;
            break;
         case DOWN:
            pressedKeys |= 128;
            keyRepeatCount = 0;
            break;
         case FIRE:
            pressedKeys |= 16;
            keyRepeatCount = 0;
            break;
         default:
            keyRepeatCount = 0;
         }
      }

   }

   public void keyReleased(int code) {
      // Release only marks the keyboard idle and clears keyCode; the bits in pressedKeys are left
      // as they are.
      keyIdle = true;
      keyCode = 0;
   }

   public final void flushFrame() {
      // Draws the frame into the off-screen buffer, then flushGraphics copies it to the screen;
      // yield lets other threads run between frames.
      GameCanvas2.paintScreen(graphics);
      this.flushGraphics();
      Thread.yield();
   }
}
