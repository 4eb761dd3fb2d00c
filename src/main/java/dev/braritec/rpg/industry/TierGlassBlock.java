/*
 * Plain transparent block that only carries the fortification tier it was built with, as a public
 * field for other code to read.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationTier;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Glass block tagged with a fortification tier. */
public final class TierGlassBlock extends TransparentBlock {
    public final FortificationTier tier;
    public TierGlassBlock(FortificationTier aTier, BlockBehaviour.Properties props) {
        super(props);
        tier = aTier;
    }
}
