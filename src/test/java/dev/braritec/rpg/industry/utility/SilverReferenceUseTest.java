/*
 * Checks using a silvered reference: it lists each enchantment it carries with its fit for the
 * item in the other hand (none held, a plain tool, an already enchanted tool) and its exclusives.
 */
package dev.braritec.rpg.industry.utility;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

/**
 * Drives the silvered reference's use from the server host. A reference storing Efficiency 3 is
 * held in the main hand, the use helper sets the off hand and reads what the host prints right
 * after, and the test checks the report for an empty off hand, a plain pickaxe and an already
 * enchanted one.
 */
class SilverReferenceUseTest {
    /**
     * The off hand is set before use is called because the report judges each stored enchantment
     * against that item; the text of the host run that follows is returned for the asserts.
     */
    private static String use(ItemStack other) {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.OFF_HAND, other);
        FantasyMineralContent.SILVERED_REFERENCE.use(player.level(), player, InteractionHand.MAIN_HAND);
        return TestServer.run("tick 0");
    }

    @Test
    void referenceReportsFitForTheItemInTheOtherHand() {
        var player = TestServer.host().player();
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The reference keeps its enchantments in STORED_ENCHANTMENTS, as an enchanted book does,
        // so Efficiency 3 is built in a mutable set and frozen onto that component.
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(registry.getOrThrow(Enchantments.EFFICIENCY), 3);
        ItemStack reference = new ItemStack(FantasyMineralContent.SILVERED_REFERENCE);
        reference.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        ItemStack enchanted = new ItemStack(Items.IRON_PICKAXE);
        // Unbreaking 1 makes this pickaxe already enchanted, the case the report answers with the
        // anvil hint.
        enchanted.enchant(registry.getOrThrow(Enchantments.UNBREAKING), 1);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, reference);
            String out = use(ItemStack.EMPTY);
            assertTrue(out.contains("utility.braritec_rpg.reference"), out);
            assertTrue(out.contains("enchantment.minecraft.efficiency · study.braritec_rpg.select"), out);
            assertTrue(out.contains("study.braritec_rpg.exclusives"), out);
            assertTrue(use(new ItemStack(Items.IRON_PICKAXE)).contains("study.braritec_rpg.compatible"));
            assertTrue(use(enchanted).contains("study.braritec_rpg.anvil"));
        } finally {
            // Clearing the inventory takes the reference out of the main hand; the off hand is
            // also set empty explicitly.
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            TestServer.run("tick 0");
        }
    }
}
