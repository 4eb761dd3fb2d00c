/*
 * A thin pollen trace that a sniffer leaves where it dug up an ancient seed. SPECIES holds the
 * index into AncientBotany.ALL of the species found there, so a brush can read it back
 * (BotanyInteractions.brush). The trace needs a sturdy block below, like a carpet, and fades: on
 * each random tick it is removed with chance 1 in 6, so it lasts a few in-game days on average.
 * It has no item of its own, so the only way to keep its species is to brush it first.
 */
package dev.braritec.rpg.industry.botany;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The pollen trace of one ancient species. */
public final class AncientTraceBlock extends Block {
    /**
     * Index into AncientBotany.ALL; the range follows the eight catalogued species.
     */
    public static final IntegerProperty SPECIES = IntegerProperty.create("species", 0, 7);
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public AncientTraceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(SPECIES, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SPECIES);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Losing the block below removes the trace at once, the same way a carpet pops off.
        return direction == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextInt(6) == 0) level.removeBlock(pos, false);
    }
}
