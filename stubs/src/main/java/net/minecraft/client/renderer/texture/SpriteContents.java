// Stand-in for Minecraft's SpriteContents: a sprite's name and size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final int[][] frames;

    public SpriteContents(Identifier name, int width, int height, int[]... frames) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public boolean isAnimated() {
        return frames.length > 1;
    }

    /**
     * In this stub a frame, x or y outside the sprite gives true without reading any pixel.
     * Minecraft reads the pixel from the sprite's image instead.
     */
    public boolean isTransparent(int frame, int x, int y) {
        if (frame < 0 || frame >= frames.length || x < 0 || y < 0 || x >= width || y >= height) {
            return true;
        }
        return (frames[frame][y * width + x] >>> 24) == 0;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
