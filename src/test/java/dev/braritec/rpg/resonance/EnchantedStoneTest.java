/*
 * Checks resonance ammunition and the staff: an enchanted stone fired from a staff or a wand becomes
 * an arrow whose base damage gives the weapon's target damage at its launch speed, a staff without
 * stones refuses to load and says why, and the HD cutout covers chosen vanilla tools only.
 */
package dev.braritec.rpg.resonance;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnchantedStoneTest {
    private static double damage(ItemStack weapon) throws ReflectiveOperationException {
        var player = TestServer.host().player();
        ItemStack stone = new ItemStack(ResonanceCombatContent.ENCHANTED_STONE, 5);
        AbstractArrow arrow = ((EnchantedStoneItem) ResonanceCombatContent.ENCHANTED_STONE).createArrow(player.level(), stone, player, weapon);
        var field = AbstractArrow.class.getDeclaredField("baseDamage");
        field.setAccessible(true);
        assertEquals(1, arrow.getPickupItemStackOrigin().getCount());
        return field.getDouble(arrow);
    }

    @Test
    void stoneDamageFollowsTheWeaponKindAndSpeed() throws Exception {
        StaffItem staff = (StaffItem) ResonanceCombatContent.staff(ResonanceTier.WOOD);
        WandItem wand = (WandItem) ResonanceCombatContent.wand(ResonanceTier.WOOD);
        assertEquals(staff.targetDamage() / 3.15F, damage(new ItemStack(staff)), 1e-5);
        assertEquals(wand.targetDamage() / 3.0F, damage(new ItemStack(wand)), 1e-5);
        assertTrue(HdItemCutoutPolicy.applies("minecraft", "item/iron_sword"));
        assertFalse(HdItemCutoutPolicy.applies("othermod", "item/iron_sword"));
    }

    @Test
    void staffWithoutStonesRefusesToLoad() {
        var player = TestServer.host().player();
        StaffItem staff = (StaffItem) ResonanceCombatContent.staff(ResonanceTier.WOOD);
        try {
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(staff));
            assertEquals(InteractionResult.FAIL, staff.use(player.level(), player, InteractionHand.MAIN_HAND));
            assertFalse(player.isUsingItem());
            assertTrue(TestServer.run("tick 0").contains("resonance.braritec_rpg.no_ammo"));
        } finally {
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
