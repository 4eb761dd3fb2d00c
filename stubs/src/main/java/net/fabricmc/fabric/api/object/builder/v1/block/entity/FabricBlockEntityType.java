// Stand-in for Fabric API's FabricBlockEntityType: lets a block entity type accept one more block (BlockEntityType implements it).
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import net.minecraft.world.level.block.Block;

public interface FabricBlockEntityType {
    void addValidBlock(Block block);
}
