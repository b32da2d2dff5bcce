/*
 * Checks Animation against a small animation built in memory rather than read from a sheet file.
 * load() writes a header and two frames with DataOutputStream and hands the bytes to
 * Animation.load over two clipped sprites of one 30x20 sheet. The tests then check the parsed
 * frames, how successive paint calls advance and loop the sequence, and what an inactive animation
 * and its copy show.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Animation: frames read from a sheet's .bin, their sizes, and how painting times them. */
public class AnimationTest extends GameHarness {
    /**
     * An off-screen 176x220 target for the paint calls; these tests check only the values paint
     * returns and the fields it sets, not the pixels.
     */
    Graphics g = Image.createImage(176, 220).getGraphics();

    /** an animation of 5 ticks: a frame of 2 ticks with one piece, then one of 3 ticks with two */
    static Animation load() throws IOException {
        Image sheet = Image.createImage(30, 20);
        ClippedSprite[] sprites = {new ClippedSprite(0, 0, 10, 20, sheet), new ClippedSprite(10, 0, 20, 8, sheet)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The doc comment gives five ticks in all, which the two frames below use up as 2 + 3, so
        // the reader stops after the second frame.
        out.write(new byte[] {5, 0, 0});
        out.write(new byte[] {2, 1});
        out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeShort(1);
        out.write(new byte[] {3, 2});
        out.writeShort(-4); out.writeShort(0); out.writeShort(0); out.writeShort(0);
        out.writeShort(6); out.writeShort(-8); out.writeShort(0); out.writeShort(1);
        Animation a = new Animation(sprites);
        a.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return a;
    }

    @Test
    public void framesAreReadUntilTheTicksAreUsed() throws IOException {
        Animation a = load();
        // The two durations come back in order, and loadedWidth and maxWidth are read back as 20
        // and 30.
        assertEquals(2, a.frames.length);
        assertArrayEquals(new int[] {2, 3}, a.frameDurations);
        assertEquals(20, a.loadedWidth);
        assertEquals(30, a.maxWidth);
    }

    @Test
    public void eachFrameStandsForItsTicksAndTheLastLoopsBack() throws IOException {
        Animation a = load();
        int[] sequence = new int[5];
        boolean[] looped = new boolean[5];
        for (int i = 0; i < 5; i++) {
            sequence[i] = a.paint(g, 0, 0);
            looped[i] = a.looped;
        }
        // Five paints return frames 0, 1, 1, 1, 0, and looped becomes true only on the fifth call,
        // when the sequence wraps back to frame 0.
        assertArrayEquals(new int[] {0, 1, 1, 1, 0}, sequence);
        assertArrayEquals(new boolean[] {false, false, false, false, true}, looped);
        // After a whole loop has been painted, minX and width hold -4 and 30, so they cover every
        // frame drawn so far.
        assertEquals(-4, a.minX);
        assertEquals(30, a.width);
    }

    @Test
    public void anInactiveAnimationHoldsItsFrameAndACopyStartsAtTheFirst() throws IOException {
        Animation a = load();
        a.paint(g, 0, 0);
        a.paint(g, 0, 0);
        a.active = false;
        // The two paints above leave sequence at 1, yet once active is false each paint returns 0
        // and the sequence stays at 1.
        for (int i = 0; i < 4; i++) assertEquals(0, a.paint(g, 0, 0));
        assertEquals(1, a.sequence);
        Animation copy = a.copy();
        assertEquals(0, copy.sequence);
        // The copy shares the very same frames array, starts again at sequence 0 and is active,
        // whatever state the original was in.
        assertSame(a.frames, copy.frames);
        assertTrue(copy.active);
    }
}
