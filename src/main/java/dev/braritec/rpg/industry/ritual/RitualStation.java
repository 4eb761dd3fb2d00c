/*
 * Finds a Spell Forge and the lecterns holding books that sit exactly two blocks from it on each
 * horizontal side, as seen by one player. `find` accepts a click on either the forge or a lectern.
 * From a lectern it tries the four forges that could own it and gives up if more than one does.
 * Every position must pass `access`: the chunk is loaded, `LivingTools` allows it, and the
 * territory allows `CONTROL`. `reachable` combines membership, interaction range, a fresh rescan
 * through `current` and a line-of-sight ray.
 */
package dev.braritec.rpg.industry.ritual;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.SpellForgeBlock;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One Spell Forge core plus the lecterns with books surrounding it.
 */
public record RitualStation(BlockPos core, List<BlockPos> foci) {
	/**
	 * Copying the positions makes the record hold fixed values, so `equals` compares stations by
	 * position; `current` depends on that.
	 */
	public RitualStation {
		core = core.immutable();
		foci = List.copyOf(foci);
	}
	public static boolean access(ServerPlayer p, BlockPos at) {
		return p.level().hasChunkAt(at) &&
			LivingTools.access(p, at, false) &&
			TerritoryCompatibility.allows(p.level(), at, p.getUUID(), TerritoryCompatibility.Action.CONTROL);
	}
	/**
	 * Example: a lectern at (0,64,0) whose core is at (2,64,0) also needs (-2,64,0), (0,64,2) and
	 * (0,64,-2) to be loaded and not to be forges.
	 */
	private static boolean unique(ServerPlayer p, BlockPos focus, BlockPos core) {
		// A focus belongs to this core only if every other position two blocks away
		// from it is loaded and holds no Spell Forge.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos other = focus.relative(d, 2);
			if (!(other.equals(core) ||
				p.level().hasChunkAt(other) &&
					!(p.level().getBlockState(other).getBlock() instanceof SpellForgeBlock)))
				return false;
		}
		return true;
	}
	private static RitualStation core(ServerPlayer p, BlockPos at) {
		// Access is checked before the block is read, so protected or unloaded positions are never
		// inspected.
		if (!access(p, at) || !(p.level().getBlockState(at).getBlock() instanceof SpellForgeBlock)) return null;
		ArrayList<BlockPos> list = new ArrayList<>();
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos focus = at.relative(d, 2);
			if (!access(p, focus) || !unique(p, focus, at) ||
				!p.level().getBlockState(focus).is(Blocks.LECTERN) ||
				!(p.level().getBlockEntity(focus) instanceof LecternBlockEntity l) || l.getBook().isEmpty())
				continue;
			list.add(focus.immutable());
		}
		// A forge with no qualifying lectern is not a station, so the result is null rather than
		// an empty list.
		return list.isEmpty() ? null : new RitualStation(at, list);
	}
	public static RitualStation find(ServerPlayer p, BlockPos clicked) {
		if (!p.level().hasChunkAt(clicked)) return null;
		if (p.level().getBlockState(clicked).getBlock() instanceof SpellForgeBlock) return core(p, clicked);
		RitualStation result = null;
		for (Direction d : Direction.Plane.HORIZONTAL) {
			RitualStation candidate = core(p, clicked.relative(d, 2));
			if (candidate == null || !candidate.foci().contains(clicked)) continue;
			// A lectern claimed by two forges is ambiguous, so nothing is returned.
			if (result != null) return null;
			result = candidate;
		}
		return result;
	}
	public Vec3 center() {
		// The point is 0.65 above the forge's block center.
		return Vec3.atCenterOf(core).add(0, 0.65D, 0);
	}
	public boolean current(ServerPlayer p) {
		// Rebuilds the station from the world in the same direction order and compares. Any added,
		// removed or emptied lectern, or a lost permission, makes this false.
		return equals(core(p, core));
	}
	public boolean visible(ServerPlayer p, BlockPos at) {
		if (!access(p, at) ||
			!p.level().hasChunksAt(BlockPos.containing(p.getEyePosition()), at)) return false;
		// The ray runs from the eyes to the target's center, hitting collision shapes and ignoring
		// fluids. The chunks at both ends must be loaded first.
		BlockHitResult hit = p.level().clip(new ClipContext(
			p.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		// The target counts as visible if nothing blocks the ray or the first block hit is the
		// target itself.
		return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(at);
	}
	public boolean reachable(ServerPlayer p, BlockPos at) {
		// The cheap membership test runs first. The range check uses no extra margin, and the
		// rescan and ray cast run last.
		return (core.equals(at) || foci.contains(at)) &&
			p.isWithinBlockInteractionRange(at, 0) && current(p) && visible(p, at);
	}
}
