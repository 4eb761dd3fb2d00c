/*
 * Checks the combat-logging penalty SurvivalDisconnectMixin adds to PlayerList.remove (the step that
 * drops a leaving player from the server): a player leaving while PvP-tagged dies and drops the
 * inventory, an untagged player leaves untouched.
 */
package dev.braritec.rpg.pvp;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SurvivalDisconnectJobTest {

    /**
     * Builds a player outside the player list with a random UUID, standing on the floor prepared
     * at x, with three diamonds to drop.
     */
    private static ServerPlayer rival(String name, int x) {
        var server = TestServer.host().server();
        var rival = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        IndustryAdmission.floor(x, 4420);
        rival.setPos(x + 0.5, 70, 4420.5);
        rival.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        return rival;
    }

    @Test
    void taggedPlayerLeavingDiesAndDropsInventory() {
        var player = TestServer.host().player();
        var tagged = rival("Huido2410", 2410);
        // The rivals stand 20 blocks apart (2410 and 2430), so the 3-block search for drops never
        // reaches the calm player.
        var calm = rival("Tranquilo2430", 2430);
        try {
            // A 3-point attack from the test player is what tags the rival for PvP.
            tagged.hurtServer(tagged.level(), tagged.damageSources().playerAttack(player), 3.0F);
            assertTrue(SurvivalCombat.active(tagged));
            // remove is called directly on a player that never joined, which is enough to run the
            // combat-logout step.
            TestServer.host().server().getPlayerList().remove(tagged);
            assertTrue(tagged.isDeadOrDying());
            // Drops are searched in a box 3 blocks out from the block the dead player stood on.
            var drops = tagged.level().getEntitiesOfClass(ItemEntity.class, new AABB(tagged.blockPosition()).inflate(3));
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.DIAMOND)));
            TestServer.host().server().getPlayerList().remove(calm);
            assertFalse(calm.isDeadOrDying());
            // The untagged player keeps its diamonds in its inventory instead of dropping them.
            assertTrue(calm.getInventory().contains(new ItemStack(Items.DIAMOND)));
        } finally {
            SurvivalCombat.clear(player);
            // The diamonds dropped by the tagged player are removed, so later tests at this spot
            // find no items left over.
            tagged.level().getEntitiesOfClass(ItemEntity.class, new AABB(tagged.blockPosition()).inflate(3)).forEach(ItemEntity::discard);
            TestServer.run("tick 0");
        }
    }
}
