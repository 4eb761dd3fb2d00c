// Stand-in for Minecraft's net.minecraft.world.level.block.DropExperienceBlock: an ore that drops experience.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        // Only stored here; Minecraft drops this experience when mined.
        this.xpRange = xpRange;
    }
}
