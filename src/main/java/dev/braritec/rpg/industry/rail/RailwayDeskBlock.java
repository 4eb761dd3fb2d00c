/*
 * Defines a horizontally facing desk block whose use opens railway guidance for the server-side
 * player. Its outline is one north-facing set of boxes that getShape turns in quarter steps to
 * match FACING, and placement makes the desk face the player who placed it.
 */
package dev.braritec.rpg.industry.rail;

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RailwayDeskBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Base shape for FACING north, in sixteenths of a block: a tabletop from height 10 to 13, four
     * legs, and a raised back panel along the south edge.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            box(1, 10, 1, 15, 13, 15),
            box(2, 0, 2, 4, 10, 4),
            box(12, 0, 2, 14, 10, 4),
            box(2, 0, 12, 4, 10, 14),
            box(12, 0, 12, 14, 10, 14),
            box(2, 13, 10, 14, 16, 14)
    );

    public RailwayDeskBlock() {
        // Starts from crafting table properties, then sets hardness 3 and blast resistance 6;
        // noOcclusion because the shape is not a full cube.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE)
                .setId(ResourceKey.create(Registries.BLOCK, RailwayVillager.id("railway_signal_desk")))
                .strength(3F, 6F).noOcclusion());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing points back toward the player, so the back panel ends up on the far side.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // Only a server player opens guidance; the client side still reports SUCCESS.
        if (player instanceof ServerPlayer server) RailwayGuidance.open(server, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        VoxelShape result = SHAPE;
        // Number of quarter turns away from the north-facing base shape.
        int rotations = switch (state.getValue(FACING)) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        };
        for (int n = 0; n < rotations; n++) {
            // A one-element array lets the lambda build up the union, since a lambda cannot
            // reassign a local variable.
            VoxelShape[] next = new VoxelShape[]{Shapes.empty()};
            // Maps (x, z) to (1 - z, x), one quarter turn about the vertical axis. The back
            // panel's x 0.125 to 0.875, z 0.625 to 0.875 becomes x 0.125 to 0.375, z 0.125 to
            // 0.875 after one turn, moving it from the south to the west edge, which keeps it
            // opposite an east FACING.
            result.forAllBoxes((x, y, z, a, b, c) -> next[0] = Shapes.or(next[0],
                    Shapes.box(1 - c, y, x, 1 - z, b, a)));
            result = next[0];
        }
        return result;
    }
}
