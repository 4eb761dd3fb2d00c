/*
 * Checks the ambient bat pulse (BatSupportService -> LivingAmbient.bat): a bat made from the vanilla
 * bat type that joins the level near a sprinting player is pushed away from the player at its pulse.
 */
package dev.braritec.rpg.mobai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ambient.Bat;
import org.junit.jupiter.api.Test;

class BatSupportJobTest {
    /* Player at x 2300.5 sprinting, bat 3 blocks east: at its pulse it is pushed east. */
    @Test
    void batFleesSprintingPlayer() {
        IndustryAdmission.at(2300, 4070, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            Bat bat = EntityTypes.BAT.spawn(level, new BlockPos(2303, 71, 4070), EntitySpawnReason.NATURAL);
            player.setSprinting(true);
            try {
                // The bat's own flight sets its velocity every tick, so the push shows at the end of
                // the tick its pulse runs in (one in each 20).
                boolean pushed = false;
                for (int tick = 0; tick < 20 && !pushed; tick++) {
                    TestServer.run("tick 1");
                    pushed = bat.getDeltaMovement().x > 0;
                }
                assertTrue(pushed, String.valueOf(bat.getDeltaMovement()));
            } finally {
                player.setSprinting(false);
                bat.discard();
            }
        });
    }
}
