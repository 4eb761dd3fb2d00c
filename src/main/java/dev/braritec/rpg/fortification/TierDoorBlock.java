/*
 * A door that carries a fortification tier. FortificationRules.tier reads the tier directly, and
 * it uses the iron block set type.
 */
package dev.braritec.rpg.fortification;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public class TierDoorBlock extends DoorBlock {
  public final FortificationTier tier;

  public TierDoorBlock(FortificationTier tier, BlockBehaviour.Properties properties) {
    super(BlockSetType.IRON, properties);
    this.tier = tier;
  }
}
