/*
 * Checks a combat logout as Fabric's order runs it: the player hit by the test player leaves mid-combat
 * (Fabric's DISCONNECT at the head of onDisconnect, then PlayerList.remove, whose survival combat penalty
 * kills the leaver for its opponent), and the logout is settled once: one win for the opponent.
 */
package dev.braritec.rpg.mmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MmrCombatLogoutTest {
    @Test
    @SuppressWarnings("unchecked")
    void aCombatLogoutIsSettledOnce() {
        var server = TestServer.host().server();
        ServerPlayer player = TestServer.host().player();
        Vec3 before = player.position();
        // The test player's new-player protection ends with its first hit on an unprotected player, and the hit tags it
        // in combat: both are put back.
        Map<AttachmentType<?>, Object> attached = new HashMap<>(player.fabric_getAttachments());
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Fugado41");
        ServerPlayer leaver = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        try {
            player.teleportTo(1460.5, 70, 1480.5);
            leaver.setPos(1460.5, 70, 1482.5);
            server.getPlayerList().placeNewPlayer(new Connection(), leaver, CommonListenerCookie.createInitial(profile, false));
            TestServer.run("hold minecraft:iron_sword");
            TestServer.run("attack 1460 70 1482");
            assertTrue(leaver.getHealth() < leaver.getMaxHealth());
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(leaver.connection, server);
            leaver.connection.onDisconnect(new DisconnectionDetails(Component.literal("left")));
            String out = TestServer.run("tick 2");
            assertTrue(leaver.isDeadOrDying() && out.contains("mmr.braritec_rpg.combat_logout_win"), out);
            assertEquals(1, out.split("mmr.braritec_rpg.pvp.win", -1).length - 1, out);
        } finally {
            player.getInventory().clearContent();
            dev.braritec.rpg.pvp.SurvivalCombat.clear(player);
            attached.forEach((type, value) -> player.setAttached((AttachmentType<Object>) type, value));
            player.teleportTo(before.x, before.y, before.z);
            TestServer.run("tick 0");
        }
    }
}
