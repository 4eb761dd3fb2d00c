/*
 * Decides whether a living, non-spectating player may use a clan table block at a position, using
 * one short-circuiting chain of checks.
 */
package dev.braritec.rpg.team;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ClanTableAccess {
	public static final double MAX_DISTANCE_SQUARED = 64.0D;
	private static final Identifier TABLE = Identifier.fromNamespaceAndPath("braritec_rpg", "clan_table");

	private ClanTableAccess() {
	}

	public static boolean canReach(Player player, BlockPos pos) {
		return player != null
				&& pos != null
				&& player.isAlive()
				&& !player.isSpectator()
				&& player.position().distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_DISTANCE_SQUARED
				&& player.level().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
				&& TABLE.equals(BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()));
	}
}
