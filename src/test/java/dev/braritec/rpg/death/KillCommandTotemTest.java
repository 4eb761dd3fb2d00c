/*
 * Checks that an operator's /kill deals the generic kill damage (LivingEntity.kill), which the
 * bypasses_invulnerability tag names, so a totem the player carries in its inventory
 * (LivingEntityInventoryTotemMixin on checkTotemDeathProtection) doesn't save it.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class KillCommandTotemTest {
    @Test
    @SuppressWarnings("unchecked")
    void killIsNotStoppedByAnInventoryTotem() {
        var server = TestServer.host().server();
        var player = TestServer.host().player();
        var rules = server.overworld().getGameRules();
        boolean keepInventory = rules.get(GameRules.KEEP_INVENTORY);
        Vec3 before = player.position();
        float yRot = player.getYRot(), xRot = player.getXRot(), health = player.getHealth();
        Map<AttachmentType<?>, Object> attached = new HashMap<>(player.fabric_getAttachments());
        try {
            // Kept inventories leave the player's items as they were, without remains.
            rules.set(GameRules.KEEP_INVENTORY, true, server);
            TestServer.run("move 14 64 -7");
            // A stick in hand, so the totem picked up goes into the inventory, not the hand.
            TestServer.run("hold minecraft:stick");
            TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:totem_of_undying\",count:1}}");
            TestServer.run("tick 2");
            assertTrue(player.getInventory().countItem(Items.TOTEM_OF_UNDYING) == 1);
            String killed = TestServer.run("/kill");
            assertFalse(killed.contains("entity event: 35"), killed);
            assertTrue(player.isDeadOrDying(), killed);
            assertTrue(player.getInventory().countItem(Items.TOTEM_OF_UNDYING) == 1);
            TestServer.run("respawn");
        } finally {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                if (player.getInventory().getItem(slot).is(Items.TOTEM_OF_UNDYING) || player.getInventory().getItem(slot).is(Items.STICK))
                    player.getInventory().removeItemNoUpdate(slot);
            attached.forEach((type, value) -> player.setAttached((AttachmentType<Object>) type, value));
            player.snapTo(before.x, before.y, before.z, yRot, xRot);
            player.setHealth(health);
            rules.set(GameRules.KEEP_INVENTORY, keepInventory, server);
            TestServer.run("tick 0");
        }
    }
}
