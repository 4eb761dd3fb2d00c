// Stand-in for Minecraft's net.minecraft.world.item.BannerItem: the banner item.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    public BannerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
