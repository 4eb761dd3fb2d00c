// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractSkullBlock: a mob head block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractSkullBlock extends BaseEntityBlock {
    private final SkullBlock.Type type;

    public AbstractSkullBlock(SkullBlock.Type type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
    }

    public SkullBlock.Type getType() {
        return type;
    }
}
