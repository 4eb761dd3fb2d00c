/*
 * Checks the creature content registered at start (forest creature and bestiary entity types,
 * crab claw item, troll statue block) and the rules for effigy crafting stations and for which
 * spawns may become mob variants.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.creature.bestiary.BestiaryRecipes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreatureContentTest {
    @Test
    void startRegistersCreatureTypesItemsAndBlocks() {
        // host() is called only to start the server, which registers the content checked below.
        TestServer.host();
        // Each creature id is checked separately, and the id is passed as the assertion message so
        // a failure names it.
        for (String id : new String[]{"goblin", "troll", "mimic", "werewolf", "crab", "weaver_spider"})
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.fromNamespaceAndPath("braritec_rpg", id)), id);
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("braritec_rpg", "crab_claw")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("braritec_rpg", "troll_statue")));
    }

    @Test
    void effigyStationsAndVariantSelection() {
        // Each effigy id maps to its own station number, and an unknown id gives 0 instead of
        // throwing.
        assertEquals(4, BestiaryRecipes.station("earth_furnace_golem_effigy"));
        assertEquals(3, BestiaryRecipes.station("legends_cobblestone_golem_effigy"));
        assertEquals(7, BestiaryRecipes.station("legends_first_of_diorite_effigy"));
        assertEquals(0, BestiaryRecipes.station("unknown_effigy"));
        // A STRUCTURE spawn with 0 and both flags false is selected, while SPAWNER with the same
        // arguments is not.
        assertTrue(CreatureRules.selected("STRUCTURE", 0, false, false));
        assertFalse(CreatureRules.selected("SPAWNER", 0, false, false));
        // A NATURAL spawn is rejected when the number is 1 or when either flag is true.
        assertFalse(CreatureRules.selected("NATURAL", 1, false, false));
        assertFalse(CreatureRules.selected("NATURAL", 0, true, false));
        assertFalse(CreatureRules.selected("NATURAL", 0, false, true));
    }
}
