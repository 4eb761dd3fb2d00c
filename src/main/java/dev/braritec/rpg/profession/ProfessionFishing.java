/*
 * Holds per-thread fishing values: an XP amount that defaults to 6 and the player owning the
 * current catch. owner(null) removes the entry, so the thread no longer holds that player.
 */
package dev.braritec.rpg.profession;

import net.minecraft.world.entity.player.Player;

public final class ProfessionFishing {
	private static final ThreadLocal<Integer> XP = ThreadLocal.withInitial(() -> 6);
	private static final ThreadLocal<Player> OWNER = new ThreadLocal<>();

	public static int xp() {
		return XP.get();
	}

	public static void xp(int value) {
		XP.set(value);
	}

	public static Player owner() {
		return OWNER.get();
	}

	public static void owner(Player player) {
		if (player == null) OWNER.remove();
		else OWNER.set(player);
	}

	private ProfessionFishing() {}
}
