// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: the sixteen dye colours with id, name and a plain (CSS-named) colour value.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    /**
     * These values differ from the game's own dye shades, so anything tinted by
     * getTextureDiffuseColor looks other than in Minecraft.
     */
    WHITE(0, "white", 0xFFFFFF), ORANGE(1, "orange", 0xFFA500), MAGENTA(2, "magenta", 0xFF00FF), LIGHT_BLUE(3, "light_blue", 0xADD8E6),
    YELLOW(4, "yellow", 0xFFFF00), LIME(5, "lime", 0x00FF00), PINK(6, "pink", 0xFFC0CB), GRAY(7, "gray", 0x808080),
    LIGHT_GRAY(8, "light_gray", 0xD3D3D3), CYAN(9, "cyan", 0x00FFFF), PURPLE(10, "purple", 0x800080), BLUE(11, "blue", 0x0000FF),
    BROWN(12, "brown", 0xA52A2A), GREEN(13, "green", 0x008000), RED(14, "red", 0xFF0000), BLACK(15, "black", 0x000000);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;

    DyeColor(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = 0xFF000000 | color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

    public static DyeColor byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
