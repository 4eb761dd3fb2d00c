/*
 * Detects a covenant altar around a bell and checks it again before use. find requires the player
 * to pass the access checks at every member position and confirms a bell standing on chiseled
 * stone bricks. It then tries each horizontal side for a lectern holding a book, with an amethyst
 * block one lower on the opposite side, and returns the first match. reachable runs find again and
 * compares the records by value, so an altar kept from earlier stops counting once any member
 * changes.
 */
package dev.braritec.rpg.industry.oath;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bell on chiseled stone bricks, with a lectern holding a book beside the bell and an
 * amethyst block on the opposite side one block lower.
 */
public record OathAltar(BlockPos bell, BlockPos lectern, BlockPos crystal, BlockPos base) {
	/**
	 * The checks run left to right and stop at the first failure, so an unloaded chunk rejects the
	 * position before any hook is consulted, and FortificationHooks.get() is reached only after
	 * ready() is true.
	 */
	private static boolean access(ServerPlayer p, BlockPos at) {
		return p.level().hasChunkAt(at)
				&& LivingTools.access(p, at, false)
				&& FortificationHooks.ready()
				&& FortificationHooks.get().use(p, at);
	}

	/** Recomputes the complete altar; the player needs access to all four members. */
	public static OathAltar find(ServerPlayer p, BlockPos bell) {
		// The bell and its base are checked before any side is tried, and at each position access
		// comes before the block state is read.
		if (!access(p, bell) || !p.level().getBlockState(bell).is(Blocks.BELL)
				|| !access(p, bell.below()) || !p.level().getBlockState(bell.below())
				.is(Blocks.CHISELED_STONE_BRICKS)) return null;
		// The iteration order of the horizontal plane decides which altar comes back when several
		// sides match, for example two lecterns each with amethyst opposite; the first match wins.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos desk = bell.relative(direction), focus = bell.relative(direction.getOpposite()).below();
			if (!access(p, desk) || !access(p, focus)) continue;
			BlockState state = p.level().getBlockState(desk);
			// Both the lectern's HAS_BOOK property and its block entity's book stack must agree,
			// so a state that claims a book while the entity's stack is empty is rejected.
			if (state.is(Blocks.LECTERN) && state.getValue(LecternBlock.HAS_BOOK)
					&& p.level().getBlockEntity(desk) instanceof LecternBlockEntity lectern
					&& !lectern.getBook().isEmpty()
					&& p.level().getBlockState(focus).is(Blocks.AMETHYST_BLOCK)) {
				// The bell is stored as an immutable copy because the record is kept and later
				// compared by value in reachable.
				return new OathAltar(bell.immutable(), desk, focus, bell.below());
			}
		}
		return null;
	}

	/** The altar must still be intact, in interaction range and with a clear line of sight to the bell. */
	public boolean reachable(ServerPlayer p) {
		// equals against a fresh find fails when find returns null and when any member now sits
		// elsewhere, for example a lectern moved to another side of the bell.
		if (!p.isWithinBlockInteractionRange(bell, 0.0) || !equals(find(p, bell))) return false;
		Vec3 eye = p.getEyePosition(), end = Vec3.atCenterOf(bell);
		// Only ray cast through chunks that are already loaded.
		if (!p.level().hasChunksAt(BlockPos.containing(eye), bell)) return false;
		BlockHitResult hit = p.level().clip(
				new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		// A miss means nothing collidable lies between the eye and the bell's centre, and a hit
		// counts only when it is on the bell itself; fluids are ignored, so water never blocks.
		return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(bell);
	}
}
