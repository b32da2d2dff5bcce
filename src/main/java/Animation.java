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
            short y = (short) (frame[i] >> 16);
            short x = (short) (frame[i] & 0xffff);
            short spriteId = (short) (frame[i + 1] & 0xffff);
            ClippedSprite sprite = sprites[spriteId];
            sprite.draw(g, xOffset + y, yOffset + x);
            if (y < minX) {
                minX = y;
            }
            if (x < minY) {
                minY = x;
            }
            if (y + sprite.width > width) {
                width = y + sprite.width;
            }
            if (x + sprite.clipHeight > height) {
                height = x + sprite.clipHeight;
            }
        }

        width -= minX;
        height -= minY;
        if (!active) {
            return 0;
        }
        frameCounter++;
        if (frameCounter < frameDurations[sequence]) {
            looped = false;
            return sequence;
        }
        frameCounter = 0;
        if (++sequence == frames.length) {
            looped = true;
            sequence = 0;
        } else {
            looped = false;
        }
        return sequence;
    }

    public final void load(DataInputStream inputstream) throws IOException {
        int frameCount = inputstream.readUnsignedByte();
        // two header bytes that are not used
        inputstream.readByte();
        inputstream.readByte();
        int frameDurationChunks[] = new int[frameCount];
        int rawFrames[][] = new int[frameCount][];
        int _width = 0;
        maxWidth = 0x80000000;
        int numValidFrames = 0;
        for (int i = 0; i < frameCount; i += frameDurationChunks[i]) {
            numValidFrames++;
            minY = 0x7fffffff;
            minX = 0x7fffffff;
            height = 0x80000000;
            width = 0x80000000;
            frameDurationChunks[i] = inputstream.readByte();
            int dataLength = inputstream.readUnsignedByte();
            dataLength <<= 1;
            rawFrames[i] = new int[dataLength];
            for (int j = 0; j < dataLength; j += 2) {
                short y = inputstream.readShort();
                short x = inputstream.readShort();
                int spriteId = inputstream.readUnsignedShort();
                int rotation = inputstream.readUnsignedShort();
                rawFrames[i][j] = (y & 0xffff) << 16 | x & 0xffff;
                rawFrames[i][j + 1] = spriteId << 16 | rotation;
                if (y < minX) {
                    minX = y;
                }
                if (x < minY) {
                    minY = x;
                }
                if (y + sprites[rotation].width > width) {
                    width = y + sprites[rotation].width;
                }
                if (x + sprites[rotation].clipHeight > height) {
                    height = x + sprites[rotation].clipHeight;
                }
                if (i == 0) {
                    originX = y;
                    originY = x;
                    _width = width;
                }
            }

            width -= minX;
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        width = _width;
        width -= originX;
        height -= originY;
        loadedWidth = width;
        loadedHeight = height;
        frames = new int[numValidFrames][];
        frameDurations = new int[numValidFrames];
        int frameIndex = 0;
        for (int i = 0; i < frameCount; i += frameDurationChunks[i]) {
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
    public int frames[][];
    public int frameDurations[];
    public ClippedSprite sprites[];
}
