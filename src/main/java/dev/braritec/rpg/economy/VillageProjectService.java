/*
 * Builds one shared VillageProjectRuntime and hooks it into the server. Its Platform answers three
 * checks: a player is authorized only when the official security check passes and they are neither
 * a lobby nor an arena player; building defers to beacon claims; and a slot is usable when its
 * inventory lock is off. initialize is guarded by a flag, so repeat calls do nothing. It registers
 * the commands, the tick under the village_projects key, and a clear when the server stops.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Bridges the project runtime to Fabric hooks, claim protection and inventory locks. */
public final class VillageProjectService {
	private static final VillageProjectRuntime RUNTIME = new VillageProjectRuntime(new VillageProjectRuntime.Platform() {
		@Override
		public boolean authorized(ServerPlayer p) {
			return OfficialSecurityService.isAuthorized(p) && !OfficialLobbyService.isLobbyPlayer(p) && !OfficialLobbyService.isArenaPlayer(p);
		}
		@Override
		public boolean canBuild(ServerPlayer p, BlockPos pos) {
			return BeaconClaimService.allowsBuild(p, pos);
		}
		@Override
		public boolean unlockedSlot(ServerPlayer p, int slot) {
			return !InventoryLockAttachments.get(p).isLocked(slot);
		}
	});
	private static boolean initialized;

	public static VillageProjectRuntime runtime() {
		return RUNTIME;
	}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> RUNTIME.register(dispatcher));
		RpgServerTickCoordinator.register("village_projects", 20, RUNTIME::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(RUNTIME::clear);
	}
}
