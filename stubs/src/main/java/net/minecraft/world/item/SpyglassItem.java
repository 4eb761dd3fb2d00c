// Stand-in for Minecraft's net.minecraft.world.item.SpyglassItem: the spyglass.
package net.minecraft.world.item;

public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties);
    }
}
