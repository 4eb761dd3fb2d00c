// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.Variant: horse coat colours.
package net.minecraft.world.entity.animal.equine;

public enum Variant {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
