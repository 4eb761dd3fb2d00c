/*
 * Checks the inventory management request receiver: an authorized player's lock request toggles
 * the slot lock, a repeat inside the 2-tick rate limit is dropped, and a request naming a menu
 * that is not open changes nothing.
 */
package dev.braritec.rpg.network;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InventoryRequestReceiverTest {

    @Test
    void lockRequestsAreGatedAndRateLimited() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ordenada1400"), ClientInformation.createDefault());
        player.setPos(1540, 70, 1440);
        var receiver = ServerPlayNetworking.getReceiver(InventoryManagementRequestPayload.TYPE);
        var context = new ServerPlayNetworking.Context(server, player, null);
        // The id of the menu the player has open, which valid requests must name.
        int menu = player.containerMenu.containerId;
        // Names an id 7 past the open menu, so no lock toggles and slot 12 stays unlocked.
        receiver.receive(new InventoryManagementRequestPayload(menu + 7, InventoryManagementAction.TOGGLE_LOCK, 12), context);
        assertFalse(InventoryLockAttachments.get(player).isLocked(12));
        // Waits 3 ticks, past the 2-tick limit, before the valid request.
        TestServer.run("tick 3");
        receiver.receive(new InventoryManagementRequestPayload(menu, InventoryManagementAction.TOGGLE_LOCK, 12), context);
        assertTrue(InventoryLockAttachments.get(player).isLocked(12));
        // An immediate repeat inside the limit is dropped, so slot 12 stays locked where a passed
        // toggle would have unlocked it.
        receiver.receive(new InventoryManagementRequestPayload(menu, InventoryManagementAction.TOGGLE_LOCK, 12), context);
        assertTrue(InventoryLockAttachments.get(player).isLocked(12));
        TestServer.run("tick 3");
        // After another 3 ticks the toggle passes and unlocks slot 12 again.
        receiver.receive(new InventoryManagementRequestPayload(menu, InventoryManagementAction.TOGGLE_LOCK, 12), context);
        assertFalse(InventoryLockAttachments.get(player).isLocked(12));
    }
}
