/*
 * Places the passive frame pieces of a multi-block catapult whose core is an ElectricBlock of kind
 * support_catapult. FACING and PART select the piece's shape through CatapultStructure, which also
 * locates the core and root for any part. Using a part opens the core's menu, and breaking one, by
 * hand or by a player's explosion, destroys the core instead, and only for players allowed to
 * dismantle it. A random tick removes parts whose root is no longer a catapult core, and parts
 * never drop items themselves.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CatapultFrameBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * PART tells CatapultStructure which of the eight pieces this block is, for its shape and for
	 * finding the root.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);
	public static final IntegerProperty PHASE = IntegerProperty.create("phase", 0, 3);

	public CatapultFrameBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0).setValue(PHASE, 0));
	}
	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART, PHASE); }
	@Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return CatapultStructure.shape(state.getValue(PART), state.getValue(FACING));
	}
	/**
	 * Mobs never path through frame parts.
	 */
	@Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }

	@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level instanceof ServerLevel server && player instanceof ServerPlayer actor) { // any frame part opens the structure's core.
			ElectricBlockEntity block = CatapultStructure.core(server, pos, state);
			if (block != null) CatapultForms.open(actor, block);
		}
		// SUCCESS is returned on both sides even when no core is found, so the click is always
		// consumed.
		return InteractionResult.SUCCESS;
	}

	@Override protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		if (level instanceof ServerLevel server && player instanceof ServerPlayer actor) { // parts cannot be mined without dismantle rights.
			BlockPos root = CatapultStructure.root(pos, state);
			// With the root's chunk unloaded, mining makes no progress at all.
			if (!server.hasChunkAt(root)) return 0;
			ElectricBlockEntity block = CatapultStructure.core(server, pos, state);
			if (block != null && !CatapultStructure.mayDismantle(actor, block)) return 0;
		}
		// Client-side checks and permitted players get the normal progress.
		return super.getDestroyProgress(state, player, level, pos);
	}

	/**
	 * The core is destroyed with drops and the vanilla drop handling for this part is skipped.
	 */
	@Override public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity ignored, ItemStack tool) {
		ElectricBlockEntity block = CatapultStructure.core(level, pos, state);
		if (block != null && CatapultStructure.mayDismantle(player, block)) level.destroyBlock(block.getBlockPos(), true, player);
	}

	@Override
	protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) { // only an explosion from a player allowed to dismantle breaks the catapult.
		ElectricBlockEntity block = CatapultStructure.core(level, pos, state);
		if (block != null && explosion.getIndirectSourceEntity() instanceof ServerPlayer actor && CatapultStructure.mayDismantle(actor, block))
			level.destroyBlock(block.getBlockPos(), true, actor);
	}

	@Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		BlockPos root = CatapultStructure.root(pos, state);
		// Removes the part only when the root's chunk is loaded and the root is not a
		// support_catapult core; flags 50 combine client update, known shape and suppressed drops,
		// so nothing drops.
		if (level.hasChunkAt(root) && !(level.getBlockState(root).getBlock() instanceof ElectricBlock block
				&& block.kind.equals("support_catapult"))) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
	}

	/**
	 * Loot comes only from destroying the core.
	 */
	@Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) { return List.of(); }
}
