/*
 * Host-side checks used by the bond code: a mob's owner, player authorization and protection, and
 * slot availability.
 */
package dev.braritec.rpg.companion.bond;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Host-provided checks used by the bond system. */
public interface BondPlatform {
	UUID owner(Mob mob);

	boolean authorized(ServerPlayer player);

	boolean protectedPlayer(ServerPlayer player);

	/**
	 * BondPayment takes materials only from slots for which this returns true.
	 */
	boolean unlocked(ServerPlayer player, int inventorySlot);
}
