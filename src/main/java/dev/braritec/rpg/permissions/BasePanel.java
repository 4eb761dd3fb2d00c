/*
 * Opens the base panel menu at a beacon and shows the player a timed particle outline of the base
 * bounds. open and preview both require nearby, which checks the player's state, the distance,
 * that the block is a loaded beacon and that a platform exists. preview stores a per-player entry
 * in PREVIEWS, and tick reads it every tick. tick drops the entry on disconnect, level change,
 * expiry or a zero mask, and otherwise draws the outline every 20 ticks.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.tutorial.AcademyPractice;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.Blocks;

public final class BasePanel {
	public static final Component TITLE = Component.translatable("progress.braritec_rpg.base.title");

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("progress.braritec_rpg.base." + key, args);
	}

	private record Preview(ServerLevel level, BlockPos beacon, long until) {
	}

	/**
	 * Weak keys let entries go once a player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, Preview> PREVIEWS = new WeakHashMap<>();

	private BasePanel() {
	}

	public static String time(long millis) {
		// Rounds up to whole minutes and clamps below at zero; 61_000 ms gives 120_999 / 60_000 =
		// 2, shown as "0 h 2 min".
		long minutes = java.lang.Math.max(0L, (millis + 59_999L) / 60_000L);
		return minutes / 60L + " h " + minutes % 60L + " min";
	}

	public static boolean nearby(ServerPlayer player, BlockPos at) {
		return player.isAlive() && !player.isSpectator() && (!ClassArena.activityLocked(player) || AcademyPractice.scene(player, "faro"))
				&& !CityProtection.city(player.level()) && player.distanceToSqr(at.getX() + .5, at.getY() + .5, at.getZ() + .5) <= 64
				&& player.level().hasChunkAt(at) && player.level().getBlockState(at).is(Blocks.BEACON)
				&& BasePlatform.get() != null;
	}

	public static boolean open(ServerPlayer player, BlockPos at) {
		if (!nearby(player, at)) return false;
		player.openMenu(new SimpleMenuProvider((id, inv, who) -> new BasePanelMenu(id, inv, player, at), TITLE));
		// The preview result is ignored, so the menu stays open even when the player holds no
		// role.
		preview(player, at);
		return true;
	}

	public static boolean preview(ServerPlayer player, BlockPos at) {
		var view = BasePlatform.at(player.level(), at, true);
		if (!nearby(player, at) || view == null || view.mask(player.getUUID()) == 0) return false;
		// Expires 600 game ticks later; the position is made immutable so later changes to the
		// caller's pos cannot move it.
		PREVIEWS.put(player, new Preview(player.level(), at.immutable(), player.level().getGameTime() + 600));
		return true;
	}

	public static void tick(ServerPlayer player) {
		var old = PREVIEWS.get(player);
		if (old == null) return;
		ServerLevel level = player.level();
		var view = BasePlatform.at(level, old.beacon, true);
		if (player.hasDisconnected() || level != old.level || level.getGameTime() >= old.until || view == null
				|| view.mask(player.getUUID()) == 0) {
			PREVIEWS.remove(player);
			return;
		}
		if (player.tickCount % 20 != 0) return;
		double floorY = player.getY() + .1;
		// Spaces dots so an edge gets at most about 24, never closer than 2; a width of 100 gives
		// stride 4, a width of 30 gives 1, raised to 2.
		int stride = java.lang.Math.max(2, (view.maxX() - view.minX() + 1) / 24);
		// The far edges use max + 1 so the outline sits on the outer face of the last block.
		for (int x = view.minX(); x <= view.maxX() + 1; x += stride) {
			dot(player, x, floorY, view.minZ());
			dot(player, x, floorY, view.maxZ() + 1);
		}
		for (int z = view.minZ(); z <= view.maxZ() + 1; z += stride) {
			dot(player, view.minX(), floorY, z);
			dot(player, view.maxX() + 1, floorY, z);
		}
		// Vertical corner posts at heights 1, 3, 5 and 7 above the floor line.
		for (int dy = 1; dy <= 7; dy += 2) {
			dot(player, view.minX(), floorY + dy, view.minZ());
			dot(player, view.maxX() + 1, floorY + dy, view.minZ());
			dot(player, view.minX(), floorY + dy, view.maxZ() + 1);
			dot(player, view.maxX() + 1, floorY + dy, view.maxZ() + 1);
		}
	}

	private static void dot(ServerPlayer player, double x, double y, double z) {
		// Sent only to this player: one particle with no spread and no speed.
		player.level().sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, z, 1, 0, 0, 0, 0);
	}
}
