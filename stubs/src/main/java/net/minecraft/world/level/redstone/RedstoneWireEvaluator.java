// Stand-in for Minecraft's net.minecraft.world.level.redstone.RedstoneWireEvaluator: works out redstone wire power.
package net.minecraft.world.level.redstone;

import net.minecraft.world.level.block.RedstoneWireBlock;

public abstract class RedstoneWireEvaluator {
    protected final RedstoneWireBlock wireBlock;

    protected RedstoneWireEvaluator(RedstoneWireBlock wireBlock) {
        this.wireBlock = wireBlock;
    }
}
