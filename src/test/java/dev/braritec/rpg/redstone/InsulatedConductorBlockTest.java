/*
 * Checks the redstone workshop content registered at start (one machine block and item per kind and
 * the insulated conductor) and the conductor's signal: only from its axis faces, with distance loss.
 */
package dev.braritec.rpg.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class InsulatedConductorBlockTest {
    private static final Identifier CONDUCTOR = Identifier.fromNamespaceAndPath("braritec_rpg", "insulated_conductor");

    @Test
    void workshopMachinesAndConductorAreRegistered() {
        TestServer.host();
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", kind.id());
            assertTrue(BuiltInRegistries.BLOCK.getValue(id) instanceof WorkshopMachineBlock, kind.id());
            assertTrue(BuiltInRegistries.ITEM.containsKey(id), kind.id());
        }
        assertTrue(BuiltInRegistries.BLOCK.getValue(CONDUCTOR) instanceof InsulatedConductorBlock);
    }

    @Test
    void signalLeavesOnlyAlongTheAxisAndLosesStrengthWithDistance() {
        TestServer.host();
        var level = TestServer.host().server().overworld();
        var powered = BuiltInRegistries.BLOCK.getValue(CONDUCTOR).defaultBlockState().setValue(InsulatedConductorBlock.POWER, 7);
        assertEquals(7, powered.getSignal(level, BlockPos.ZERO, Direction.UP));
        assertEquals(0, powered.getSignal(level, BlockPos.ZERO, Direction.EAST));
        assertEquals(0, powered.getDirectSignal(level, BlockPos.ZERO, Direction.UP));
        assertEquals(14, InsulatedConductorBlock.attenuate(15, 0));
        assertEquals(12, InsulatedConductorBlock.attenuate(15, 3));
        assertEquals(0, InsulatedConductorBlock.attenuate(2, 5));
    }
}
