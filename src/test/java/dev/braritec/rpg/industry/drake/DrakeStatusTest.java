/*
 * Checks the incubation readiness that the nest menu confirms against (DrakeService.status): a nest
 * out of view is "far", and a player who has not finished the dragon egg research is sent back to
 * "research" before nest or relic are looked at.
 */
package dev.braritec.rpg.industry.drake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DrakeStatusTest {
    @Test
    /* Nest 40 blocks off: "far"; nest beside the player without research: "research". */
    void researchBeforeIncubation() {
        IndustryAdmission.at(1905, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            assertEquals("far", DrakeService.status(player, GlobalPos.of(Level.OVERWORLD, new BlockPos(1945, 70, 3845))));
            assertEquals("research", DrakeService.status(player, GlobalPos.of(Level.OVERWORLD, new BlockPos(1906, 70, 3845))));
        });
    }
}
