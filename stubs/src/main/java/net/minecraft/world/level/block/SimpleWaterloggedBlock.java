// Stand-in for Minecraft's net.minecraft.world.level.block.SimpleWaterloggedBlock: a block that can be waterlogged.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock extends BucketPickup, LiquidBlockContainer {
}
