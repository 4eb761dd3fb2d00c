/*
 * Checks the respawn after a death through the host (an operator's /kill, then the death screen's
 * respawn: PlayerList.respawn): the player is back alive at the world's spawn with full health, and
 * Fabric's AFTER_RESPAWN reaches MmrService, which syncs the MMR view the death did not carry over.
 */
package dev.braritec.rpg.mmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MmrRespawnTest {
    @Test
    @SuppressWarnings("unchecked")
    void aKilledPlayerRespawnsAtSpawnWithItsViewSynced() {
        var server = TestServer.host().server();
        var player = TestServer.host().player();
        var rules = server.overworld().getGameRules();
        boolean keepInventory = rules.get(GameRules.KEEP_INVENTORY);
        Vec3 before = player.position();
        float yRot = player.getYRot(), xRot = player.getXRot(), health = player.getHealth();
        Map<AttachmentType<?>, Object> attached = new HashMap<>(player.fabric_getAttachments());
        try {
            // Kept inventories leave the player's items and experience as they were, without remains.
            rules.set(GameRules.KEEP_INVENTORY, true, server);
            TestServer.run("move 12 64 -7");
            TestServer.run("/kill");
            assertTrue(player.isDeadOrDying());
            String printed = TestServer.run("respawn");
            assertTrue(printed.contains("server: alive at"), printed);
            assertTrue(player.isAlive());
            assertEquals(player.getMaxHealth(), player.getHealth());
            assertEquals(Vec3.atBottomCenterOf(server.overworld().getRespawnData().pos()), player.position());
            assertTrue(PlayerMmrAttachments.get(player).synced());
        } finally {
            attached.forEach((type, value) -> player.setAttached((AttachmentType<Object>) type, value));
            player.snapTo(before.x, before.y, before.z, yRot, xRot);
            player.setHealth(health);
            rules.set(GameRules.KEEP_INVENTORY, keepInventory, server);
            TestServer.run("tick 0");
        }
    }
}
