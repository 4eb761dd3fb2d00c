/*
 * Checks the manual crank of a door that can't be opened by hand (ElectricManualDoorMixin on DoorBlock.useWithoutItem,
 * which calls DoorBlock.setOpen): an empty-handed sneaking player's use on an iron door's upper half opens the door,
 * both halves, and a use on its lower half shuts both again.
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class ElectricDoorCrankJobTest {
    @Test
    void aSneakingPlayerCranksBothHalvesOpenAndShut() {
        IndustryAdmission.at(7730, 3330, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos lower = new BlockPos(7730, 70, 3333);
            try {
                for (String line : new String[] {"place minecraft:iron_door[half=lower,facing=south] 7730 70 3333",
                        "place minecraft:iron_door[half=upper,facing=south] 7730 71 3333", "hold minecraft:air", "sneak on", "use 7730 71 3333"})
                    TestServer.run(line);
                assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN) && level.getBlockState(lower.above()).getValue(DoorBlock.OPEN));
                TestServer.run("use 7730 70 3333");
                assertFalse(level.getBlockState(lower).getValue(DoorBlock.OPEN) || level.getBlockState(lower.above()).getValue(DoorBlock.OPEN));
            } finally {
                TestServer.run("sneak off");
                TestServer.run("fill minecraft:air 7730 70 3333 7730 71 3333");
            }
        });
    }
}
