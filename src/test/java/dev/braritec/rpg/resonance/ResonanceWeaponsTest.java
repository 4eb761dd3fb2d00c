/*
 * Checks the resonance weapons registered at start (a wand and a staff per tier), a wand use
 * without enchanted stones being refused, and the creative ammunition fallback.
 */
package dev.braritec.rpg.resonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ResonanceWeaponsTest {
    @Test
    void everyTierHasAWandAndAStaffAndAWandNeedsStones() {
        var player = TestServer.host().player();
        // Each tier value must map to both kinds of weapon, so any tier without a registered wand
        // or staff fails here.
        for (ResonanceTier tier : ResonanceTier.values()) {
            assertInstanceOf(WandItem.class, ResonanceCombatContent.wand(tier));
            assertInstanceOf(StaffItem.class, ResonanceCombatContent.staff(tier));
        }
        try {
            // With the inventory emptied the player carries no enchanted stones, so the wood
            // wand's use must return FAIL.
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ResonanceCombatContent.wand(ResonanceTier.WOOD)));
            assertEquals(InteractionResult.FAIL, ResonanceCombatContent.wand(ResonanceTier.WOOD).use(player.level(), player, InteractionHand.MAIN_HAND));
        } finally {
            // Clears again and runs one tick so that the held wand does not carry over into other
            // tests on the same host player.
            player.getInventory().clearContent();
            TestServer.run("tick 1");
        }
    }

    @Test
    void creativePlayersFireEnchantedStonesInsteadOfArrows() {
        var player = TestServer.host().player();
        ItemStack wand = new ItemStack(ResonanceCombatContent.wand(ResonanceTier.WOOD));
        ItemStack arrow = new ItemStack(Items.ARROW);
        // Outside creative, the fallback hands back the very same arrow stack it was given.
        assertSame(arrow, ResonanceAmmunition.creativeFallback(player, wand, arrow));
        // Saves the flag so that finally restores whatever mode the shared player had.
        boolean instabuild = player.getAbilities().instabuild;
        try {
            player.getAbilities().instabuild = true;
            // With instabuild on, a resonance wand gets an enchanted stone stack in place of the
            // arrow.
            assertTrue(ResonanceAmmunition.creativeFallback(player, wand, arrow).is(ResonanceCombatContent.ENCHANTED_STONE));
            // A vanilla bow keeps the arrow even in creative, so the swap depends on the weapon as
            // well as on the mode.
            assertSame(arrow, ResonanceAmmunition.creativeFallback(player, new ItemStack(Items.BOW), arrow));
        } finally {
            player.getAbilities().instabuild = instabuild;
            TestServer.run("tick 1");
        }
    }
}
