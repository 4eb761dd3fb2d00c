/*
 * The block of one TNT tier. It ignites exactly like vanilla TNT (redstone, fire items, burning
 * projectiles, breaking it while unstable, a nearby explosion), so every hook on vanilla TNT still
 * applies, including the paid electric ignition and the measured fuse. Vanilla primes a plain TNT
 * entity, though, and the tier is read back from the entity's block state when it explodes. After
 * each ignition path this block therefore finds the entity it just primed at its position and
 * hands it the tier state through TntCatalog.preserve, so damage, radius and source follow the
 * tier.
 */
package dev.braritec.rpg.demolition;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class TierTntBlock extends TntBlock {
	public TierTntBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		keepTier(level, pos, state);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
		super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
		keepTier(level, pos, state);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		BlockState result = super.playerWillDestroy(level, pos, state, player);
		keepTier(level, pos, state);
		return result;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		InteractionResult result = super.useItemOn(stack, state, level, pos, player, hand, hit);
		keepTier(level, pos, state);
		return result;
	}

	@Override
	protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
		super.onProjectileHit(level, state, hit, projectile);
		keepTier(level, hit.getBlockPos(), state);
	}

	@Override
	public void wasExploded(ServerLevel level, BlockPos pos, Explosion explosion) {
		// The block is already gone here; its tier is that of this block's default state.
		super.wasExploded(level, pos, explosion);
		keepTier(level, pos, defaultBlockState());
	}

	/**
	 * Vanilla spawns the primed entity centred on the block floor, so it lies inside the block's
	 * box. Only entities that have not ticked yet and still carry no tier are touched, which keeps
	 * older TNT flying past untouched.
	 */
	private static void keepTier(Level level, BlockPos pos, BlockState state) {
		if (!(level instanceof ServerLevel server)) return;
		for (PrimedTnt primed : server.getEntitiesOfClass(PrimedTnt.class, new AABB(pos),
				entity -> entity.tickCount == 0 && TntCatalog.tier(entity) == null)) {
			TntCatalog.preserve(primed, state);
		}
	}
}
