/*
 * A thin coloured plate two pixels high. A player standing on it is sent by WayplateService to the
 * other plate of the same colour inside the same beacon claim. The plate indexes itself in
 * WayplateState whenever it is placed on a server level (by hand, by command or by a structure),
 * since travel only finds plates that were tracked, and drops its entry again when it is removed.
 * Like a pressure plate it needs a sturdy top face beneath it and breaks when that support goes;
 * pistons cannot move it, because a moved plate would leave its index entry behind.
 */
package dev.braritec.rpg.wayplate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WayplateBlock extends Block {
    /**
     * The top sits at y + 0.125, the height WayplateService expects a traveller's feet at.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 2, 15);
    public final WayplateColor color;

    public WayplateBlock(WayplateColor color) {
        super(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, color.id())).strength(3F, 6F).sound(SoundType.STONE).lightLevel(s -> 4).noOcclusion().pushReaction(PushReaction.BLOCK));
        this.color = color;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { BlockPos below = pos.below(); return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP); }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // Losing the block underneath breaks the plate, as with a pressure plate.
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Re-placing the same plate (a state refresh) needs no new entry.
        if (level instanceof ServerLevel server && !oldState.is(this)) { WayplateState.get(server.getServer()).track(server.dimension().identifier().toString(), pos, color); }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Only called once the plate is really gone, so a plate of another colour placed here has
        // already replaced the entry and is checked before it is dropped.
        if (!(level.getBlockState(pos).getBlock() instanceof WayplateBlock)) { WayplateState.get(level.getServer()).remove(level.dimension().identifier().toString(), pos); }
    }
}
