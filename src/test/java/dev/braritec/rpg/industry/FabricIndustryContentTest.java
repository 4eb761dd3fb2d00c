/*
 * Checks what the industry start (FabricIndustryContent.initialize) hands the server: this part's
 * coordinator tick tasks at their intervals, running without failures, and a sample of its items,
 * blocks and entity types in the registries.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

class FabricIndustryContentTest {
    /* Each task is registered with its interval; after 40 ticks each has run and none failed. */
    @Test
    void tickTasksRegisteredAndRunning() {
        Map<String, Integer> expected = Map.ofEntries(Map.entry("astral_projection", 1), Map.entry("spirit_halls", 1),
                Map.entry("chronal_focus", 1), Map.entry("bone_guardians", 2), Map.entry("local_weather", 2),
                Map.entry("confluence_ritual", 2), Map.entry("carmine_pacts", 2), Map.entry("countermagic_draws", 2),
                Map.entry("echo_decoys", 2), Map.entry("scroll_quotes", 40), Map.entry("professional_runes", 10),
                Map.entry("preparation_signals", 20));
        var before = RpgServerTickCoordinator.diagnostics(TestServer.host().server()).stream()
                .collect(Collectors.toMap(RpgServerTickCoordinator.TaskMetrics::id, m -> m));
        TestServer.run("tick 40");
        var after = RpgServerTickCoordinator.diagnostics(TestServer.host().server()).stream()
                .collect(Collectors.toMap(RpgServerTickCoordinator.TaskMetrics::id, m -> m));
        expected.forEach((id, interval) -> {
            assertEquals(interval, after.get(id).intervalTicks(), id);
            assertTrue(after.get(id).runs() > before.get(id).runs(), id);
            assertEquals(0, after.get(id).failures(), id);
        });
    }

    /* Batons for every tier, reservoir buckets from steel up, spell tools, the spell forge and the fence rope. */
    @Test
    void contentRegistered() {
        for (String id : new String[]{"wood_command_baton", "resonant_obsidian_command_baton", "steel_reservoir_bucket",
                "echo_decoy", "dissonance_chime", "carmine_seal", "bone_effigy", "formula_scroll", "spell_forge", "amethyst_lens"})
            assertTrue(BuiltInRegistries.ITEM.containsKey(IndustryCatalog.id(id)), id);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(IndustryCatalog.id("spell_forge")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(IndustryCatalog.id("fence_rope")));
        assertFalse(BuiltInRegistries.ITEM.containsKey(IndustryCatalog.id("iron_reservoir_bucket")));
    }
}
