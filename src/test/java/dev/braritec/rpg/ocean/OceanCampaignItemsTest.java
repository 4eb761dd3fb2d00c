/*
 * Checks the ocean campaign items registered at start (three proofs in order, the heart of the deep
 * with three uses, the diving belt and three shipyard kits ranked by upgrade tier).
 */
package dev.braritec.rpg.ocean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class OceanCampaignItemsTest {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }

    @Test
    void proofsKitsAndRelicsAreRegistered() {
        TestServer.host();
        assertSame(OceanCampaignItems.proof(0), BuiltInRegistries.ITEM.getValue(id("shipwreck_chart")));
        assertSame(OceanCampaignItems.proof(2), BuiltInRegistries.ITEM.getValue(id("prismarine_crest")));
        assertThrows(IndexOutOfBoundsException.class, () -> OceanCampaignItems.proof(3));
        assertSame(OceanCampaignItems.DIVING_BELT, BuiltInRegistries.ITEM.getValue(id("diving_belt")));
        assertEquals(3, new ItemStack(OceanCampaignItems.HEART_OF_THE_DEEP).getMaxDamage());
        assertEquals(1, OceanCampaignItems.upgradeTier(BuiltInRegistries.ITEM.getValue(id("copper_keel_kit"))));
        assertEquals(3, OceanCampaignItems.upgradeTier(BuiltInRegistries.ITEM.getValue(id("survey_mast_kit"))));
        assertEquals(0, OceanCampaignItems.upgradeTier(Items.OAK_BOAT));
    }
}
