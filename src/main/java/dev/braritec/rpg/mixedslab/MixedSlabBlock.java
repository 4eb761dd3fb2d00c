/*
 * Defines a block that holds two different slab materials in one space, one on the negative side
 * and one on the positive side of an axis. Its outline, mining speed, drops and the effect of
 * breaking are all handed to MixedSlabRuntime, which works out which half a player targets.
 * Rotation and mirroring keep the side mapping consistent by swapping the halves when the negative
 * side moves to a positive direction.
 */
package dev.braritec.rpg.mixedslab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MixedSlabBlock extends Block {
    /**
     * FIRST holds the material on the negative side of AXIS (bottom, west or north) and SECOND the
     * positive side; every constant is a valid value, so the state count is materials squared
     * times three axes.
     */
    public static final EnumProperty<SlabMaterial> FIRST = EnumProperty.create("first", SlabMaterial.class);
    public static final EnumProperty<SlabMaterial> SECOND = EnumProperty.create("second", SlabMaterial.class);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public MixedSlabBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FIRST, SlabMaterial.OAK_SLAB).setValue(SECOND, SlabMaterial.STONE_SLAB)
                .setValue(AXIS, Direction.Axis.Y));
    }

    public static Properties properties(ResourceKey<Block> key) {
        // dynamicShape is needed because getShape differs per viewing player; forceSolidOn keeps
        // the block counted as solid even when its outline is a half.
        return BlockBehaviour.Properties.of().setId(key).strength(2.0F, 6.0F)
                .sound(SoundType.STONE).dynamicShape().forceSolidOn();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FIRST, SECOND, AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Players see only the half they are looking at, so the outline tracks the targeted slab.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player) {
            return MixedSlabRuntime.halfShape(state.getValue(AXIS), MixedSlabRuntime.selected(state, pos, player));
        }
        // Contexts without a player, such as other entities, get the full cube.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision is a full cube in every case, since both halves are filled.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // If the block changed or the player now looks at the other half since mining began,
        // progress stays at zero so damage does not carry over to the other half.
        if (MixedSlabRuntime.changed(player, pos))
            return 0.0F;
        // Otherwise the speed is that of the single slab being mined, so an oak half mines like
        // oak even when paired with stone.
        return MixedSlabRuntime.miningState(state, player, pos).getDestroyProgress(player, level, pos);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        ArrayList<ItemStack> result = new ArrayList<>();
        // Each half drops what its own slab's default state drops, with the loot block state set
        // to that slab so its loot table matches; oak over stone yields one oak slab and one stone
        // slab.
        for (boolean first : new boolean[] { true, false }) {
            BlockState material = MixedSlabRuntime.materialState(state, first);
            result.addAll(material.getDrops(builder.withParameter(LootContextParams.BLOCK_STATE, material)));
        }
        // Restore the original state parameter on the shared builder.
        builder.withParameter(LootContextParams.BLOCK_STATE, state);
        return result;
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool) {
        // Only the targeted half's slab runs its destroy logic, with the player's tool passed on.
        BlockState material = MixedSlabRuntime.miningState(state, player, pos);
        material.getBlock().playerDestroy(level, player, pos, material, null, tool);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block gives the slab item of the negative-side half.
        return new ItemStack(state.getValue(FIRST).slab());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating the negative-side direction of AXIS shows where the FIRST half lands; with axis
        // X and a half turn, WEST becomes EAST and transform swaps the materials.
        return MixedSlabRuntime.transform(state, rotation.rotate(
                Direction.fromAxisAndDirection(state.getValue(AXIS), Direction.AxisDirection.NEGATIVE)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring uses the same mapping, so a mirror that flips X turns WEST into EAST and swaps
        // the two materials.
        return MixedSlabRuntime.transform(state, mirror.mirror(
                Direction.fromAxisAndDirection(state.getValue(AXIS), Direction.AxisDirection.NEGATIVE)));
    }
}
