/*
 * Checks the sprint gate: an exhausted or empty player may not start sprinting, and the energy tick
 * cancels a sprint already running while sprinting stays allowed with energy left.
 */
package dev.braritec.rpg.energy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class EnergySprintGateTest {
    @Test
    void exhaustedPlayerCannotSprintAndTickStopsTheSprint() {
        var player = TestServer.host().player();
        var before = PlayerEnergyAttachments.getOrCreate(player);
        try {
            assertTrue(PlayerEnergyService.canStartSprinting(player));
            PlayerEnergyAttachments.update(player, d -> new PlayerEnergyData(d.schemaVersion(), 0, true, d.revision() + 1));
            assertFalse(PlayerEnergyService.canStartSprinting(player));
            player.setSprinting(true);
            TestServer.run("tick 1");
            assertFalse(player.isSprinting());
        } finally {
            player.setSprinting(false);
            PlayerEnergyAttachments.update(player, d -> new PlayerEnergyData(d.schemaVersion(), before.energyLevel(), before.exhausted(), d.revision() + 1));
        }
    }
}
