// Stand-in for Minecraft's Window: keeps its size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;
    private long handle = 1L;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = guiScale;
    }

    public long handle() {
        return handle;
    }

    public boolean isIconified() {
        return false;
    }

    public void setWindowed(int width, int height) {
        setSize(width, height);
    }

    /**
     * forceUnicode is ignored in this stub; Minecraft raises an odd result to the next even scale
     * when it is set.
     */
    public int calculateScale(int requested, boolean forceUnicode) {
        int scale = 1;
        while (scale != requested && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }
}
