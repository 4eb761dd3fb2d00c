/*
 * Checks the first-activity and expedition preparation help (ExpeditionPreparation.firstActivity,
 * .document): the build orientation reports the first missing material, colony and exploration
 * orientations their advice, and the preparation document counts water, free slots and wear.
 */
package dev.braritec.rpg.industry.ui;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

class ExpeditionPreparationTest {
    /* Build names the missing cobblestone (0 of 25), colony outside a town says prepare, others explore. */
    @Test
    void firstActivityByOrientation() {
        IndustryAdmission.at(2010, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            assertEquals("identity.braritec_rpg.first.build[Forest house]\n"
                    + "identity.braritec_rpg.first.material[block.minecraft.cobblestone, 0, 25, 25]",
                    Printed.text(ExpeditionPreparation.firstActivity(p, "orientation_build")));
            p.getInventory().add(new ItemStack(Items.COBBLESTONE, 25));
            assertFalse(Printed.text(ExpeditionPreparation.firstActivity(p, "orientation_build")).contains("cobblestone"));
            assertEquals("identity.braritec_rpg.first.colony_prepare", Printed.text(ExpeditionPreparation.firstActivity(p, "orientation_colony")));
            assertTrue(Printed.text(ExpeditionPreparation.firstActivity(p, "orientation_explore")).startsWith("identity.braritec_rpg.first.explore"));
        });
    }

    /* Water potions are counted as water, a worn tool in hand is listed with its remaining durability. */
    @Test
    void documentCountsSuppliesAndWear() {
        IndustryAdmission.at(2010, 4040, () -> {
            ServerPlayer p = TestServer.host().player();
            p.getInventory().clearContent();
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            sword.set(DataComponents.MAX_DAMAGE, 250);
            sword.setDamageValue(50);
            p.getInventory().setItem(p.getInventory().getSelectedSlot(), sword);
            p.getInventory().setItem(5, PotionContents.createItemStack(Items.POTION, Potions.WATER));
            String text = Printed.text(ExpeditionPreparation.document(p));
            assertTrue(text.startsWith("paths.braritec_rpg.preparation.title\npaths.braritec_rpg.preparation.observed[0, 1, 34]"), text);
            assertTrue(text.contains("paths.braritec_rpg.preparation.wear[item.minecraft.iron_sword, 200, 250]"), text);
            assertTrue(text.endsWith("paths.braritec_rpg.preparation.next\npaths.braritec_rpg.preparation.scope"));
        });
    }
}
