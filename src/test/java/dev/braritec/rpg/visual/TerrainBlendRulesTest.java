/*
 * Checks terrain colour blending: neighbours of the same domain pass their tint (ores follow their
 * host rock), other pairs none, and a vertex is tinted only near a tinted edge, never when blending
 * is off; blend modes round-trip by name.
 */
package dev.braritec.rpg.visual;

import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class TerrainBlendRulesTest {
    @Test
    void sameDomainNeighboursPassTheirTint() {
        assertEquals(0xFF9A9DA2, TerrainBlendRules.transitionTint("minecraft:stone", "minecraft:deepslate"));
        assertEquals(0xFF9A9DA2, TerrainBlendRules.transitionTint("minecraft:iron_ore", "minecraft:deepslate_iron_ore"));
        assertEquals(TerrainBlendRules.NO_TINT, TerrainBlendRules.transitionTint("minecraft:stone", "minecraft:dirt"));
        assertEquals(TerrainBlendRules.NO_TINT, TerrainBlendRules.transitionTint("minecraft:stone", "minecraft:stone"));
        assertEquals(TerrainBlendRules.NO_TINT, TerrainBlendRules.transitionTint("minecraft:oak_planks", "minecraft:oak_planks_x"));
    }

    @Test
    void onlyVerticesNearATintedEdgeChange() {
        int white = 0xFFFFFFFF;
        int[] northOnly = {0xFF9A9DA2, TerrainBlendRules.NO_TINT, TerrainBlendRules.NO_TINT, TerrainBlendRules.NO_TINT};
        assertNotEquals(white, TerrainBlendRules.blendVertexColor(white, TerrainBlendMode.SMOOTH, Direction.UP, 0.5f, 1.0f, 0.0f, northOnly));
        assertEquals(white, TerrainBlendRules.blendVertexColor(white, TerrainBlendMode.SMOOTH, Direction.UP, 0.5f, 1.0f, 1.0f, northOnly));
        assertEquals(white, TerrainBlendRules.blendVertexColor(white, TerrainBlendMode.OFF, Direction.UP, 0.5f, 1.0f, 0.0f, northOnly));
        assertEquals(TerrainBlendMode.OFF, TerrainBlendMode.SMOOTH.next());
        assertEquals(TerrainBlendMode.SMOOTH, TerrainBlendMode.fromSerializedName("SMOOTH"));
        assertEquals(TerrainBlendMode.SUBTLE, TerrainBlendMode.fromSerializedName("nope"));
    }
}
