/*
 * Checks the rules behind armor-driven veteran variants: armor item materials, the weighted spawn
 * ceiling of a worn set, and the variant chosen from a roll with its bounds.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.spawn.ArmorSpawnRules.Equipment;
import dev.braritec.rpg.spawn.ArmorSpawnRules.Variant;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArmorSpawnRulesTest {

    @Test
    void materialsCeilingsAndVariantRolls() {
        assertEquals("bronze", ArmorSpawnRules.material("minecraft:chainmail_helmet"));
        assertEquals("diamond", ArmorSpawnRules.material("braritec_rpg:starsteel_boots"));
        assertEquals("", ArmorSpawnRules.material("othermod:iron_chestplate"));
        assertEquals(800, new Equipment(List.of("iron", "", "", "")).ceiling(Map.of("iron", 20)));
        assertEquals(3000, new Equipment(List.of("resonant_obsidian", "resonant_obsidian", "resonant_obsidian", "resonant_obsidian"))
                .ceiling(Map.of("resonant_obsidian", 30)));
        assertEquals(Variant.RESONANT_VETERAN, ArmorSpawnRules.choose(1000, 500, 499));
        assertEquals(Variant.REINFORCED, ArmorSpawnRules.choose(1000, 500, 500));
        assertEquals(Variant.NORMAL, ArmorSpawnRules.choose(1000, 500, 1000));
        assertThrows(IllegalArgumentException.class, () -> ArmorSpawnRules.choose(100, 200, 0));
    }
}
