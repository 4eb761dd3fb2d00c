/*
 * Checks village commissions from villagers: the first click on a working (farmer) villager shows a previewed offer without a
 * contract, a second click on the same villager accepts it as the player's active contract.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageCommissionRuntimeTest {

    @Test
    void villagerOffersThenAcceptsAContract() {
        // Both clicks below come from the same host player, whose UUID string keys the commission
        // state.
        var player = TestServer.host().player();
        var state = VillageCommissionState.get(TestServer.host().server());
        String id = player.getUUID().toString();
        // Any contract left active would change what the first click does, so every contract is
        // expired before the test starts.
        state.expire(Long.MAX_VALUE);
        // The main hand is emptied so the clicks are bare-hand interactions, not item uses.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The villager is built in the player's level but only positioned, never added; the click
        // handler works from the entity object it is given.
        Villager villager = new Villager(EntityTypes.VILLAGER, player.level());
        villager.setPos(1420, 70, 1420);
        // A farmer profession makes it a working villager, which the header says is needed for an
        // offer.
        villager.setVillagerData(villager.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER)));
        // The first click returns SUCCESS but only previews; its chat and action-bar messages show
        // up in the output of the next one-tick run.
        assertEquals(InteractionResult.SUCCESS, VillageCommissionRuntime.interactVillager(player, villager, InteractionHand.MAIN_HAND));
        String preview = TestServer.run("tick 1");
        assertTrue(preview.contains("chat: village_commission.braritec_rpg.preview["));
        assertTrue(preview.contains("actionbar: village_commission.braritec_rpg.accept_hint"));
        // A preview alone must not create a contract.
        assertNull(state.active(id));
        // A second click on the same villager, right after the preview, turns the previewed offer
        // into the player's contract.
        VillageCommissionRuntime.interactVillager(player, villager, InteractionHand.MAIN_HAND);
        assertTrue(TestServer.run("tick 1").contains("chat: village_commission.braritec_rpg.accepted"));
        assertNotNull(state.active(id));
        // Expiring at the largest time removes the accepted contract, which the next assertion
        // confirms, so no contract leaks into other tests.
        state.expire(Long.MAX_VALUE);
        assertNull(state.active(id));
    }
}
