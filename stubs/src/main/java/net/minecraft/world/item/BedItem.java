// Stand-in for Minecraft's net.minecraft.world.item.BedItem: the item of a bed block, which places the bed (its foot where used, its head beyond).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BedItem extends BlockItem {
    public BedItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
