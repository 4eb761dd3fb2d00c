/*
 * Defines a horizontally facing forge block whose WORKING flag raises its light level from 0 to 8.
 * Using it on the server opens SpellForgeMenu at its position. A scheduled tick clears WORKING, so
 * code that sets the flag has to schedule a tick for the glow to end. Its outline is a stack of
 * boxes plus two corner posts, and which diagonal the posts take depends on the facing axis.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SpellForgeBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public SpellForgeBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id("spell_forge")))
                .strength(3, 9).lightLevel(state -> state.getValue(WORKING) ? 8 : 0).noOcclusion());
        // New blocks start north-facing and idle; placement then replaces the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WORKING, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, WORKING); }
    /**
     * The forge faces the player: placed while the player looks north, it faces south.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()); }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * Mirroring is turned into the rotation that the mirror implies for the current facing, so it
     * reuses rotate.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
    /**
     * Light is blocked by the real outline rather than a full cube, to match noOcclusion.
     */
    @Override protected boolean useShapeForLightOcclusion(BlockState state) { return true; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Posts sit on opposite corners in 0-16 pixel coordinates. On the X axis they take one
        // diagonal, otherwise the other, so a quarter turn swaps them.
        VoxelShape uprights = state.getValue(FACING).getAxis() == Direction.Axis.X
                ? Shapes.or(box(13, 12, 1, 15, 15, 3), box(1, 12, 13, 3, 15, 15))
                : Shapes.or(box(1, 12, 1, 3, 15, 3), box(13, 12, 13, 15, 15, 15));
        // Layers: a base slab at 0-3, a narrower column at 3-9, a full-width top at 9-12, then
        // posts up to 15.
        return Shapes.or(
                box(1, 0, 1, 15, 3, 15),
                box(3, 3, 3, 13, 9, 13),
                box(0, 9, 0, 16, 12, 16),
                uprights);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens the menu, but both sides return SUCCESS so they agree the click
        // was handled.
        if (player instanceof ServerPlayer server) SpellForgeMenu.open(server, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // UPDATE_ALL updates neighbours and notifies clients, so the light drops once the flag clears.
        if (state.getValue(WORKING)) level.setBlock(pos, state.setValue(WORKING, false), Block.UPDATE_ALL);
    }
}
