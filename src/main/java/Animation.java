/*
 * Plays a frame-based sprite animation. load reads frames from a stream, each frame being a list
 * of sprite placements with a duration. paint draws the current frame, recomputes its bounding box
 * and advances playback. frames and frameDurations are parallel arrays indexed by sequence, and
 * frameCounter counts paint calls on the current frame. copy shares the sprite, frame and duration
 * arrays but restarts playback, so release on any copy nulls the sprite entries for all copies.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    public Animation(ClippedSprite[] sprites) {
        this.sprites = sprites;
    }

    public final Animation copy() {
        Animation animation = new Animation(sprites);
        animation.frames = frames;
        animation.minX = minX;
        animation.minY = minY;
        animation.width = width;
        animation.height = height;
        animation.originX = originX;
        animation.originY = originY;
        animation.loadedWidth = loadedWidth;
        animation.loadedHeight = loadedHeight;
        animation.maxWidth = maxWidth;
        animation.sequence = 0;
        animation.frameCounter = 0;
        // active is not copied, so the copy keeps its default of true.
        animation.looped = false;
        animation.frameDurations = frameDurations;
        return animation;
    }

    public final void release() {
        frames = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].releaseImage();
                    sprites[i] = null;
                }
            }

        }
    }

    public final int paint(Graphics g, int xOffset, int yOffset) {
        int frame[] = frames[sequence];
        int frameSize = frame.length;
        minY = 0x7fffffff;
        minX = 0x7fffffff;
        height = 0x80000000;
        width = 0x80000000;
        for (int i = 0; i < frameSize; i += 2) {
            // Unpack the offsets that load stored as two 16-bit halves; the short casts restore
            // the sign, so a dx of -3 stored as 0xFFFD becomes -3 again.
            short dx = (short) (frame[i] >> 16);
            short dy = (short) (frame[i] & 0xffff);
            short spriteId = (short) (frame[i + 1] & 0xffff);
            ClippedSprite sprite = sprites[spriteId];
            sprite.draw(g, xOffset + dx, yOffset + dy);
            if (dx < minX) {
                minX = dx;
            }
            if (dy < minY) {
                minY = dy;
            }
            // Until the subtraction after the loop, width and height hold the far right and bottom
            // edges rather than spans.
            if (dx + sprite.width > width) {
                width = dx + sprite.width;
            }
            if (dy + sprite.clipHeight > height) {
                height = dy + sprite.clipHeight;
            }
        }

        width -= minX;
        height -= minY;
        // When inactive, the frame is still drawn but playback does not advance, and 0 is returned
        // instead of the current index.
        if (!active) {
            return 0;
        }
        // Each call counts one tick; with a duration of 2, the first call returns the same frame
        // and the second call moves on.
        frameCounter++;
        if (frameCounter < frameDurations[sequence]) {
            looped = false;
            return sequence;
        }
        frameCounter = 0;
        if (++sequence == frames.length) {
            // looped is true only for the single call that wrapped back to frame 0.
            looped = true;
            sequence = 0;
        } else {
            looped = false;
        }
        return sequence;
    }

    public final void load(DataInputStream inputstream) throws IOException {
        int tickCount = inputstream.readUnsignedByte();
        // two header bytes that are not used
        inputstream.readByte();
        inputstream.readByte();
        int frameDurationChunks[] = new int[tickCount];
        int rawFrames[][] = new int[tickCount][];
        int _width = 0;
        maxWidth = 0x80000000;
        int numValidFrames = 0;
        // The index steps by each frame's duration, so tickCount is the sum of the durations: with
        // 6 ticks and durations 2, 3 and 1, records land at 0, 2 and 5, giving three frames.
        for (int i = 0; i < tickCount; i += frameDurationChunks[i]) {
            numValidFrames++;
            minY = 0x7fffffff;
            minX = 0x7fffffff;
            height = 0x80000000;
            width = 0x80000000;
            frameDurationChunks[i] = inputstream.readByte();
            int dataLength = inputstream.readUnsignedByte();
            // Each part fills two ints, so the part count is doubled.
            dataLength <<= 1;
            rawFrames[i] = new int[dataLength];
            for (int j = 0; j < dataLength; j += 2) {
                short dx = inputstream.readShort();
                short dy = inputstream.readShort();
                int unused = inputstream.readUnsignedShort();
                int spriteIndex = inputstream.readUnsignedShort();
                // dx goes in the high half and dy in the low half, with dy masked so that its sign
                // bits cannot overwrite dx.
                rawFrames[i][j] = (dx & 0xffff) << 16 | dy & 0xffff;
                rawFrames[i][j + 1] = unused << 16 | spriteIndex;
                if (dx < minX) {
                    minX = dx;
                }
                if (dy < minY) {
                    minY = dy;
                }
                if (dx + sprites[spriteIndex].width > width) {
                    width = dx + sprites[spriteIndex].width;
                }
                if (dy + sprites[spriteIndex].clipHeight > height) {
                    height = dy + sprites[spriteIndex].clipHeight;
                }
                // For the first frame, the origin ends as the offset of its last part, and _width
                // as the right edge reached by then.
                if (i == 0) {
                    originX = dx;
                    originY = dy;
                    _width = width;
                }
            }

            width -= minX;
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        // Width is measured from the first frame's origin, while height is still the bottom edge
        // of the last frame read.
        width = _width;
        width -= originX;
        height -= originY;
        loadedWidth = width;
        loadedHeight = height;
        frames = new int[numValidFrames][];
        frameDurations = new int[numValidFrames];
        int frameIndex = 0;
        // This pass repeats the same steps to pack the sparse records and durations into dense
        // arrays, nulling the temporaries.
        for (int i = 0; i < tickCount; i += frameDurationChunks[i]) {
            frameDurations[frameIndex] = frameDurationChunks[i];
            frames[frameIndex++] = rawFrames[i];
            rawFrames[i] = null;
        }

    }

    public int sequence;
    public int frameCounter;
    public boolean looped;
    public boolean active = true;
    public int width;
    public int height;
    public int minX;
    public int minY;
    public int originX;
    public int originY;
    public int maxWidth;
    public int loadedWidth;
    public int loadedHeight;
    /**
     * Each frame is a series of int pairs: packed dx/dy, then packed unused/sprite index.
     */
    public int frames[][];
    public int frameDurations[];
    public ClippedSprite sprites[];
}
