/*
 * Connects the bond system to Fabric and the game's shared services. initialize hands BondService
 * this platform, then routes command registration, server start, stop and shutdown, entity loads,
 * player joins and disconnects, and a periodic tick into BondService. The instance methods answer
 * BondService's questions about pets and players by reading tame ownership, companion attachments,
 * security and lobby state, new-player PvP protection and inventory slot locks.
 */
package dev.braritec.rpg.companion.bond;

import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionData;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

public final class FabricBondService implements BondPlatform {
    /**
     * The platform is configured before any callback is registered, so it is already in place when
     * the first hook can fire.
     */
    public static void initialize() {
        BondService.configure(new FabricBondService());

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> BondService.commands(dispatcher));
        ServerLifecycleEvents.SERVER_STARTED.register(BondService::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(BondService::stop);
        // stop runs while the server is stopping, and clear runs only after it has fully stopped,
        // so per-server state is dropped last.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> BondService.clear());
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> BondService.load(entity));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> BondService.join(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> BondService.disconnect(handler.player));
        // The tick goes through the shared coordinator under the "combat_companion" key instead of
        // a tick event of its own.
        RpgServerTickCoordinator.register("combat_companion", 20, BondService::tick);
    }

    @Override
    public UUID owner(Mob pet) {
        // Vanilla tamed owner first, then the companion attachment
        if (pet instanceof TamableAnimal tamable && tamable.isTame() && tamable.getOwnerReference() != null) {
            return tamable.getOwnerReference().getUUID();
        }
        CompanionData data = pet.getAttached(CompanionAttachments.DATA);
        return data == null ? null : data.ownerId();
    }

    @Override
    public boolean authorized(ServerPlayer player) {
        // All three checks must pass: an authorized player who is in the lobby or an arena is
        // still refused.
        return OfficialSecurityService.isAuthorized(player)
                && !OfficialLobbyService.isLobbyPlayer(player)
                && !OfficialLobbyService.isArenaPlayer(player);
    }

    @Override
    public boolean protectedPlayer(ServerPlayer player) {
        return NewPlayerPvpProtectionAttachments.isActive(player);
    }

    @Override
    public boolean unlocked(ServerPlayer player, int slot) {
        // A slot counts as unlocked exactly when the player's lock attachment does not report it
        // as locked.
        return !InventoryLockAttachments.get(player).isLocked(slot);
    }
}
