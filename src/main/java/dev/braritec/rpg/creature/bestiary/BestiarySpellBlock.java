/*
 * The conjured stone pillar that a bestiary caster raises beside its target (BestiaryAttackGoal,
 * PILLARS). It is ordinary stone to stand on and to break, drops nothing, and is only temporary:
 * the caster schedules a tick on each block it raises, and that tick crumbles the block back to
 * air with the stone-breaking effect, five seconds after it appeared.
 */
package dev.braritec.rpg.creature.bestiary;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class BestiarySpellBlock extends Block {
	public BestiarySpellBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Level event 2001 plays the break sound and particles of this state, as when a player
		// breaks it, without dropping anything.
		level.levelEvent(2001, pos, Block.getId(state));
		level.removeBlock(pos, false);
	}
}
