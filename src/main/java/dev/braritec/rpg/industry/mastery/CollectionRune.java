/*
 * Routes drops from one manual block break into the player's civic inventory when a collection
 * rune for the matching profession is bound. A caller wraps the break in enter and restore. enter
 * classifies the block and opens a per-thread Scope. collect is called for each drop and decides
 * whether that stack goes to the civic inventory; false leaves the stack to normal handling. The
 * scope caps how many stacks are taken and wears the rune at most once per break.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.settlement.CivicInventory;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Collection rune: a bound rune sends a limited number of stacks from one manual break into the civic inventory. */
public final class CollectionRune {
	public static final class Scope {
		final ServerPlayer player; final BlockPos origin; final Profession profession;
		/**
		 * Stack budget for this break, read from the rules when the scope is created; used records
		 * that the rune has already been worn for this break.
		 */
		int remaining = RunicArtRules.get().collectionStacks(); boolean used;
		Scope(ServerPlayer player, BlockPos pos, Profession profession) {
			this.player = player; this.origin = pos.immutable(); this.profession = profession;
		}
	}
	private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

	public static Scope enter(ServerPlayer player, BlockPos origin, BlockState state) {
		// The outer scope is returned so restore can undo nested breaks. The new scope is null
		// when the block matches no profession or no rune is bound, which also turns collection
		// off for drops inside this break. Crops are checked before the wider bonemealable case.
		Scope before = CURRENT.get(); Profession action = null;
		if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) action = Profession.WOODWORKING;
		else if (state.getBlock() instanceof CropBlock) action = Profession.AGRICULTURE;
		else if (state.getBlock() instanceof BonemealableBlock) action = Profession.BOTANY;
		else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL))
			action = Profession.MINING;
		CURRENT.set(action != null
				&& WorkRunes.bound(player, WorkRunes.Kind.COLLECTION, action) != null
				? new Scope(player, origin, action) : null);
		return before;
	}
	/**
	 * A null scope removes the thread-local entry instead of storing null.
	 */
	public static void restore(Scope before) { if (before == null) CURRENT.remove(); else CURRENT.set(before); }
	public static boolean collect(Level level, BlockPos at, ItemStack stack) {
		// The counter drops on every call that has a scope, so a rejected stack still uses a slot;
		// with a budget of 2, the third call fails before any other check. A drop must come from
		// the origin block, in the player's level, within 8 blocks of its centre (64 squared),
		// with the rune still bound and the block accessible.
		Scope scope = CURRENT.get(); if (scope == null || scope.remaining-- <= 0 || stack.isEmpty()
				|| scope.player.level() != level || !scope.origin.equals(at)
				|| scope.player.distanceToSqr(Vec3.atCenterOf(at)) > 64.0
				|| WorkRunes.bound(scope.player, WorkRunes.Kind.COLLECTION, scope.profession) == null
				|| !LivingTools.access(scope.player, at, true)) return false;
		List<ItemStack> inventory = CivicInventory.inserted(scope.player, stack);
		// A null result refuses the stack; any other list is committed by restore on the next
		// line.
		if (inventory == null) return false;
		CivicInventory.restore(scope.player, inventory);
		// Wears whichever rune is bound for collection, only on the first stack taken in this
		// scope.
		if (!scope.used) { scope.used = true; WorkRunes.wear(scope.player, WorkRunes.bound(scope.player, WorkRunes.Kind.COLLECTION)); }
		return true;
	}

	private CollectionRune() {}
}
