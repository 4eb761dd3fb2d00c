/*
 * A Minecraft block with a horizontal facing property and obsidian-based properties. Its outline
 * is a thin upright slab oriented by that facing. Placement, rotation and mirroring all keep the
 * facing consistent. When used on the server, it passes the player and the block position to
 * AccountRuntime.open.
 */
package dev.braritec.rpg.account;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Horizontally facing block that opens the account form for the player using it. */
public final class EssenceMirrorBlock extends Block {
    public static final String ID = "essence_mirror";
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public EssenceMirrorBlock() {
        // Copies obsidian's properties, then overrides hardness to 3 and blast resistance to 8.
        // The block id is built from IndustryCatalog.id. noOcclusion stops the block from hiding
        // neighbouring faces, which matters because its shape is not a full cube.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN).setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(ID))).strength(3.0F, 8.0F).noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }
    @Override protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
    /**
     * The block faces opposite the placer's horizontal look direction, which is back toward the
     * player. A player looking north places it facing south.
     */
    @Override public BlockState getStateForPlacement(final BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()); }
    @Override protected BlockState rotate(final BlockState state, final Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * Mirroring is converted into the rotation that the mirror applies to the current facing, and
     * then handled as a rotation.
     */
    @Override protected BlockState mirror(final BlockState state, final Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }

    @Override protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Coordinates are in sixteenths of a block. The shape is 12 wide, full height and 6 deep,
        // centred in the block. When facing north or south it is thin along Z (x 2 to 14, z 5 to
        // 11); when facing east or west the axes swap.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? Block.box(2, 0, 5, 14, 16, 11) : Block.box(5, 0, 2, 11, 16, 14);
    }

    @Override protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        // Only a ServerPlayer opens the form, so the client side does nothing here. SUCCESS is
        // still returned on both sides, so the interaction is consumed either way.
        if (player instanceof ServerPlayer serverPlayer) AccountRuntime.open(serverPlayer, pos);
        return InteractionResult.SUCCESS;
    }
}
