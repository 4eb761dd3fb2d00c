// Stand-in for Minecraft's net.minecraft.world.item.BrushItem: the brush.
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Item.Properties properties) {
        super(properties);
    }
}
