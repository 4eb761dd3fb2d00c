/*
 * The temporary cobblestone that melee enemies stack under themselves to reach a target above
 * them (MeleePillarGoal). It looks and breaks like cobblestone and drops nothing. Each block
 * schedules its own removal when it appears and crumbles after MeleePillarRules.SCAFFOLD_TTL_TICKS
 * (three minutes), so abandoned pillars clear themselves and free the nearby scaffold capacity the
 * goal counts. The scheduled tick is saved with the chunk, so a pillar left in an unloaded chunk
 * still goes once the chunk runs again.
 */
package dev.braritec.rpg.enemy.pillar;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class EnemyCobblestoneScaffoldBlock extends Block {
    public EnemyCobblestoneScaffoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A state refresh of an existing scaffold keeps its first deadline.
        if (!level.isClientSide() && !oldState.is(this)) {
            level.scheduleTick(pos, this, MeleePillarRules.SCAFFOLD_TTL_TICKS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Plays the break sound and particles of cobblestone without dropping anything.
        level.levelEvent(2001, pos, Block.getId(state));
        level.removeBlock(pos, false);
    }
}
