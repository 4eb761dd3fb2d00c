/*
 * Checks fortification hardness and blast units of tiered gates: the gate's own tier sets them,
 * so an iron gate is 20/3 times as hard as a wooden one and takes more TNT, and every gate is a
 * fortification.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FortificationHardnessTest {

    private static net.minecraft.world.level.block.state.BlockState gate(FortificationTier tier) {
        TestServer.host();
        return BuiltInRegistries.BLOCK.getValue(FortificationCatalog.id(tier.gateId())).defaultBlockState();
    }

    @Test
    void gatesTakeTheirTiersHardnessAndUnits() {
        var wood = gate(FortificationTier.WOOD);
        var iron = gate(FortificationTier.IRON);
        assertEquals(FortificationTier.IRON, FortificationRules.tier(iron));
        assertEquals(FortificationRules.Category.GATE, FortificationRules.category(iron));
        assertEquals(20f / 3f, FortificationRules.hardness(iron) / FortificationRules.hardness(wood), 1e-4);
        assertTrue(FortificationRules.halfUnits(iron) > FortificationRules.halfUnits(wood));
        assertTrue(FortificationRules.applies(wood) && FortificationRules.applies(iron));
    }
}
