/*
 * Defines a thin decorative tile block that lies on a floor, ceiling or wall depending on the
 * clicked face. Each state holds a dye colour, a horizontal facing, an attachment face and a
 * glowing flag. Placement picks the face and facing, rotate and mirror turn only the facing, and
 * getShape turns face plus facing into a one-pixel slab. The tile has no collision and does not
 * occlude, and its light level depends only on the glowing flag.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ResinRouteTile extends Block {
    /**
     * Each id becomes its own block and item, and the crafting recipes treat this list as the set
     * of tiles that can be dyed or made to glow.
     */
    public static final List<String> IDS = List.of("resin_route_arrow","resin_route_workshop","resin_route_storage","resin_route_camp","resin_route_archive");
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /**
     * Sets the light level in the constructor: true gives 4 and false gives 0, and the default
     * state starts at false.
     */
    public static final BooleanProperty GLOWING = BooleanProperty.create("glowing");

    public ResinRouteTile(String id) { super(BlockBehaviour.Properties.ofFullCopy(Blocks.RESIN_BRICKS).setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(id))).strength(0.8F, 3F).noOcclusion().noCollision().lightLevel(state -> state.getValue(GLOWING) ? 4 : 0)); registerDefaultState(stateDefinition.any().setValue(COLOR, DyeColor.WHITE).setValue(FACING, Direction.NORTH).setValue(FACE, AttachFace.FLOOR).setValue(GLOWING, false)); }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(COLOR, FACING, FACE, GLOWING); }
    /**
     * Clicking a top face gives FLOOR, a bottom face gives CEILING and any side gives WALL. A side
     * click also uses that side as the facing, so clicking an east side yields WALL facing EAST,
     * while floor and ceiling tiles take the player's horizontal direction.
     */
    public BlockState getStateForPlacement(BlockPlaceContext context) { Direction face = context.getClickedFace(); return defaultBlockState().setValue(FACE, face == Direction.UP ? AttachFace.FLOOR : face == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL).setValue(FACING, face.getAxis().isHorizontal() ? face : context.getHorizontalDirection()); }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * The mirror is applied as the rotation it gives for the current facing, so FACE, COLOR and
     * GLOWING carry over unchanged.
     */
    protected BlockState mirror(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
    /**
     * Boxes are in sixteenths of a block. A wall tile sits against its support, opposite its
     * facing; for example, NORTH occupies z 15 to 16. The default branch covers WEST, the last
     * horizontal facing.
     */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return switch (state.getValue(FACE)) { case FLOOR -> box(1,0,1,15,1,15); case CEILING -> box(1,15,1,15,16,15); case WALL -> switch (state.getValue(FACING)) { case NORTH -> box(1,1,15,15,15,16); case SOUTH -> box(1,1,0,15,15,1); case EAST -> box(0,1,1,1,15,15); default -> box(15,1,1,16,15,15); }; }; }
}
