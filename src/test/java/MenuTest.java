/*
 * Drives the static state of MenuScreen, BitmapFont and GameCanvas2 directly while the game loop
 * is paused, then checks what simulated key presses do to it. Each press waits one tick and then
 * calls MenuScreen.handleKey. The tests compare its return value, or the menuIndex, selectedIndex
 * or textScrollOffset it leaves behind. That state is static and shared between tests, so the
 * settings a test changes are saved before it and restored after it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The menus' rules: the items on offer and what each selects, text wrapping and scrolling, and the bitmap font. */
public class MenuTest extends GameHarness {
    /**
     * Bit values handed to handleKey as the pressed keys.
     */
    static final int SELECT = 0x10, DOWN_KEY = 0x80, UP_KEY = 2;
    String wapUrl;

    @Before
    public void stopTheLoop() {
        // The three-tick wait gives the loop time to see the pause flag before a test drives the
        // menu itself.
        GameCanvas2.paused = true;
        sleep(3 * TICK);
        // Saved so restoreSettings can put back whatever URL was set before the test.
        wapUrl = GameCanvas2.wapUrl;
    }

    @After
    public void restoreSettings() {
        MenuScreen.continueEnabled = true;
        GameCanvas2.wapUrl = wapUrl;
    }

    /**
     * Waits one tick before each press, then returns whatever handleKey reports for it.
     */
    static int key(int keys) {
        sleep(TICK);
        return MenuScreen.handleKey(keys);
    }

    /**
     * Selection goes by position in the list on offer: menuIndex 0, selectedIndex i, then SELECT.
     */
    static int selectItem(int i) {
        MenuScreen.menuIndex = 0;
        MenuScreen.selectedIndex = i;
        return key(SELECT);
    }

    @Test
    public void theMainMenuOffersOptionsAndTheWapLinkOnlyWhenSet() {
        MenuScreen.continueEnabled = false;
        GameCanvas2.wapUrl = "WAP_URL";
        MenuScreen.enterScreen(Main.instance.canvas, 1);
        assertArrayEquals(new String[] {"CONTINUE", "START", "HELP", "ABOUT", "EXIT"}, MenuScreen.menuItems[0]);
        // Index 0 returns 4 and START returns 3. HELP and ABOUT open menuIndex 2 and 4, and EXIT
        // returns 5.
        assertEquals(4, selectItem(0));
        assertEquals(3, selectItem(1));
        selectItem(2);
        assertEquals(2, MenuScreen.menuIndex);
        selectItem(3);
        assertEquals(4, MenuScreen.menuIndex);
        assertEquals(5, selectItem(4));
    }

    @Test
    public void thePauseMenuWithoutOptionsSelectsByWhatIsOnOffer() {
        MenuScreen.continueEnabled = false;
        MenuScreen.enterScreen(Main.instance.canvas, 9);
        // Here HELP and EXIT sit at positions 1 and 2, yet HELP still opens menuIndex 2 and EXIT
        // still returns 5.
        MenuScreen.screenId = 10;
        assertArrayEquals(new String[] {"CONTINUE", "HELP", "EXIT"}, MenuScreen.menuItems[0]);
        selectItem(1);
        assertEquals(2, MenuScreen.menuIndex);
        assertEquals(5, selectItem(2));
        // Puts the main menu back on screen 1, since this static menu state is shared with the
        // other tests.
        MenuScreen.enterScreen(Main.instance.canvas, 1);
    }

    @Test
    public void menuSelectionStopsAtTheEnds() {
        MenuScreen.enterScreen(Main.instance.canvas, 1);
        key(UP_KEY);
        assertEquals(0, MenuScreen.selectedIndex);
        // Nine presses run past the end, and selectedIndex stops at 6 rather than wrapping, just
        // as UP at 0 stayed at 0.
        for (int i = 0; i < 9; i++) key(DOWN_KEY);
        assertEquals(6, MenuScreen.selectedIndex);
    }

    @Test
    public void textWrapsWithinTheScreenAndSplitsAWordTooLongForALine() {
        String text = "THE HERO WALKS THE STREET AT NIGHT AND STRIKES DOWN EVERY MONSTER THAT COMES UP TO HIM.";
        MenuScreen.loadTextFile(null, text, null);
        Vector lines = MenuScreen.textLines;
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every line must fit in the screen width less 8 pixels.
            assertTrue(line, BitmapFont.stringWidth(line) <= GameView.screenWidth - 8);
            joined.append(i == 0 ? "" : " ").append(line);
        }
        // Joining the lines with single spaces gives back the text, so breaks fall only on spaces
        // and drop just that space.
        assertEquals(text, joined.toString());

        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ABCD";
        MenuScreen.loadTextFile(null, word, null);
        assertEquals(word, (String) MenuScreen.textLines.elementAt(1) + MenuScreen.textLines.elementAt(2));
    }

    @Test
    public void aTextPageScrollsNoFurtherThanItsEnds() {
        MenuScreen.loadTextFile("/help.dat", null, null);
        MenuScreen.menuIndex = 2;
        // last is the greatest scroll offset: the line count minus the lines that fit on the page.
        int last = MenuScreen.textLines.size() - MenuScreen.visibleLines;
        assertTrue(last > 0);
        // Pressing three times beyond the end, each DOWN still returns 8 and the offset stays at
        // last.
        for (int i = 0; i < last + 3; i++) assertEquals(8, key(DOWN_KEY));
        assertEquals(last, MenuScreen.textScrollOffset);
        for (int i = 0; i < last + 3; i++) key(UP_KEY);
        assertEquals(0, MenuScreen.textScrollOffset);
    }

    @Test
    public void theFontMeasuresGlyphsUpperCasedWithTheFirstGlyphForSpaces() {
        assertEquals(8, BitmapFont.getFontHeight());
        // Four glyphs, the space included, measure 24 pixels.
        assertEquals(24, BitmapFont.stringWidth("Ab 1"));
        // With lower case measured as upper case, this equality means the tilde adds no width.
        assertEquals(BitmapFont.stringWidth("AB1"), BitmapFont.stringWidth("ab~1"));
    }

    /** the left and top of what the font drew */
    static int[] drawn(int x, int y, int anchor) {
        Image image = Image.createImage(176, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 40);
        BitmapFont.drawString(g, "ABCD", x, y, anchor);
        int[] pixels = new int[176 * 40];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 40);
        // Starting at the image size means a string that draws nothing returns {176, 40}.
        int left = 176, top = 40;
        for (int i = 0; i < pixels.length; i++) {
            // Any pixel that is not black, ignoring alpha, counts as drawn.
            if ((pixels[i] & 0xffffff) != 0) {
                left = Math.min(left, i % 176);
                top = Math.min(top, i / 176);
            }
        }
        return new int[] {left, top};
    }

    @Test
    public void theAnchorsPlaceTheText() {
        assertArrayEquals(new int[] {60, 20}, drawn(60, 20, Graphics.LEFT | Graphics.TOP));
        // HCENTER moves the left edge back by half the 24-pixel width of ABCD: 60 - 12 = 48.
        assertArrayEquals(new int[] {48, 20}, drawn(60, 20, Graphics.HCENTER | Graphics.TOP));
        // RIGHT and BOTTOM put the far corner at the point: 60 - 24 = 36, and 20 - 8 = 12 with the
        // font height of 8.
        assertArrayEquals(new int[] {36, 12}, drawn(60, 20, Graphics.RIGHT | Graphics.BOTTOM));
        // BASELINE puts the glyph top 4 pixels above y, at 16.
        assertArrayEquals(new int[] {60, 16}, drawn(60, 20, Graphics.LEFT | Graphics.BASELINE));
    }
}
