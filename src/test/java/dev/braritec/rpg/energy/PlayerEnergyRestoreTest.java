/*
 * Checks that restoring energy adds to the player's level up to the attribute maximum, clears
 * exhaustion, and ignores amounts below one.
 */
package dev.braritec.rpg.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import org.junit.jupiter.api.Test;

/**
 * Works on the shared test player's energy attachment. The state is forced to empty and exhausted
 * through withState, restore is called with growing amounts, and each result is read back with
 * PlayerEnergyAttachments.get. The starting data is saved first and written back in finally, so
 * other tests see the energy they expect.
 */
class PlayerEnergyRestoreTest {
    @Test
    void restoreAddsUpToTheMaximumAndClearsExhaustion() {
        var player = TestServer.host().player();
        PlayerEnergyData before = PlayerEnergyAttachments.getOrCreate(player);
        try {
            PlayerEnergyAttachments.update(player, data -> data.withState(0, true));
            // An amount of zero leaves the level at 0, showing that amounts below one add nothing.
            PlayerEnergyService.restore(player, 0);
            assertEquals(0, PlayerEnergyAttachments.get(player).energyLevel());
            PlayerEnergyService.restore(player, 7);
            assertEquals(7, PlayerEnergyAttachments.get(player).energyLevel());
            assertFalse(PlayerEnergyAttachments.get(player).exhausted());
            // One million is far above any cap, so the level must end exactly at the maximum that
            // EnergyRules computes from the player's primary attributes and the server's attribute
            // config.
            PlayerEnergyService.restore(player, 1_000_000);
            int maximum = EnergyRules.maximumEnergy(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                    RpgServerConfigService.current(TestServer.host().server()).attributes());
            assertEquals(maximum, PlayerEnergyAttachments.get(player).energyLevel());
        } finally {
            PlayerEnergyAttachments.update(player, data -> data.withState(before.energyLevel(), before.exhausted()));
        }
    }
}
