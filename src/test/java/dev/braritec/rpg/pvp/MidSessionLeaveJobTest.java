/*
 * Checks a player's leave mid-session as the host takes it ("as NAME leave": the client closes the
 * connection, onDisconnect removes the player through PlayerList.remove): a player leaving while
 * PvP-tagged dies there and drops its inventory (SurvivalDisconnectMixin's combat logout).
 */
package dev.braritec.rpg.pvp;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MidSessionLeaveJobTest {

    @Test
    void aTaggedPlayerLeavingMidSessionDiesAndDropsItsInventory() {
        var player = TestServer.host().player();
        IndustryAdmission.floor(2450, 4420);
        TestServer.run("as Fugado hold minecraft:diamond 3");
        var leaver = TestServer.host().server().getPlayerList().getPlayerByName("Fugado");
        // Fugado has confirmed a character, as the test player has (TestServer).
        AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(leaver.getUUID())).addProperty("confirmed", true);
        TestServer.run("as Fugado move 2450 70 4420");
        AABB around = new AABB(leaver.blockPosition()).inflate(3);
        try {
            // Its new-player protection is forfeited, as after its own first hit on an unprotected player.
            leaver.setAttached(NewPlayerPvpProtectionAttachments.PROTECTION, NewPlayerPvpProtectionState.initial().forfeit());
            leaver.hurtServer(leaver.level(), leaver.damageSources().playerAttack(player), 3.0F);
            assertTrue(SurvivalCombat.active(leaver));
            String out = TestServer.run("as Fugado leave");
            assertTrue(out.contains("server: Fugado left"), out);
            assertFalse(TestServer.host().server().getPlayerList().getPlayers().contains(leaver));
            assertTrue(leaver.isDeadOrDying());
            assertTrue(leaver.level().getEntitiesOfClass(ItemEntity.class, around).stream().anyMatch(e -> e.getItem().is(Items.DIAMOND)));
        } finally {
            SurvivalCombat.clear(player);
            leaver.level().getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            TestServer.run("tick 0");
        }
    }
}
