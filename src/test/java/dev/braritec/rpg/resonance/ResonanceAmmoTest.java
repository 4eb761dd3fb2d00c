/*
 * Checks the resonance weapons' ammunition (WandItem.use / StaffItem.use -> Player.getProjectile):
 * with eight enchanted stones carried a wand draws and a staff charges without the no-ammo hint.
 */
package dev.braritec.rpg.resonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ResonanceAmmoTest {
    /**
     * Equips the weapon in the main hand, calls its use, then runs one server tick, and returns
     * the InteractionResult name joined to the tick's output, so a caller can check the result as
     * a prefix and any message text in one string.
     */
    private static String use(Item weapon) {
        var player = TestServer.host().player();
        // Ends any use left from an earlier call, so that isUsingItem afterwards reflects only
        // this use.
        player.stopUsingItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        InteractionResult result = weapon.use(player.level(), player, InteractionHand.MAIN_HAND);
        return result + TestServer.run("tick 1");
    }

    @Test
    void eightStonesAreAmmunitionForWandAndStaff() {
        IndustryAdmission.at(2480, 4210, () -> {
            var player = TestServer.host().player();
            Item wand = ResonanceCombatContent.wand(ResonanceTier.IRON);
            Item staff = ResonanceCombatContent.staff(ResonanceTier.IRON);
            try {
                // Slot 9 is the first main-inventory slot past the hotbar, so the stones are
                // carried while setItemInHand replaces only the held item.
                player.getInventory().setItem(9, new ItemStack(ResonanceCombatContent.ENCHANTED_STONE, 8));
                for (Item weapon : new Item[] {wand, staff}) {
                    String out = use(weapon);
                    assertTrue(out.startsWith("CONSUME"), out);
                    assertFalse(out.contains("no_ammo"), out);
                    // After each weapon's use, the player is still holding the use open (drawing
                    // or charging).
                    assertTrue(player.isUsingItem());
                }
                // Starting a draw or a charge takes no stones: the stack is still 8 after both
                // uses.
                assertEquals(8, player.getInventory().getItem(9).getCount());
            } finally {
                // Stops the use so that the shared host player is not left drawing or charging for
                // later tests.
                player.stopUsingItem();
            }
        });
    }
}
