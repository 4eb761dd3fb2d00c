/*
 * Checks a temple's gate (TempleLayouts.generate's iron door and the lever beside it, under ElectricAccessMixin): in a
 * jungle temple started by the host's structure verb, with the player's battery before the door and fuelled generator
 * under the lever, and the door and lever bound to the player with the inspector, the pulled lever opens the iron door
 * once the network has paid for it, and pulled back shuts it.
 */
package dev.braritec.rpg.industry.temple;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class TempleGateLeverJobTest {
    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    @Test
    void theGateLeverOpensTheIronDoorAndShutsIt() {
        IndustryAdmission.at(7120, 5700, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            try {
                TestServer.run("fill minecraft:stone 7084 69 5676 7108 69 5700");
                assertTrue(TestServer.run("structure minecraft:jungle_pyramid 7088 70 5680").contains("started"));
                // The gate's door (its lower half) and its lever, on the wall block beside the door's upper half, facing into the room.
                BlockPos door = null, lever = null;
                for (BlockPos pos : BlockPos.betweenClosed(7084, 60, 5676, 7108, 72, 5700)) {
                    var state = level.getBlockState(pos);
                    if (state.is(Blocks.IRON_DOOR) && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) door = pos.immutable();
                }
                assertNotNull(door);
                for (BlockPos pos : BlockPos.betweenClosed(door.offset(-2, 0, -2), door.offset(2, 2, 2))) {
                    var state = level.getBlockState(pos);
                    if (state.is(Blocks.LEVER) && pos.relative(state.getValue(LeverBlock.FACING).getOpposite()).distManhattan(door.above()) == 1) lever = pos.immutable();
                }
                assertNotNull(lever);
                Direction in = level.getBlockState(lever).getValue(LeverBlock.FACING);
                for (String line : new String[] {"move " + at(door.relative(in, 2)), "hold braritec_rpg:electric_battery_basic", "use " + at(door.relative(in).below()),
                        "hold braritec_rpg:electric_thermal_generator", "use " + at(lever.below(2)), "hold minecraft:coal 8", "use " + at(lever.below()),
                        "click 54", "click 0", "close", "tick 40", "hold braritec_rpg:electric_inspector", "sneak on", "use " + at(door), "use " + at(lever),
                        "sneak off", "hold minecraft:air", "use " + at(lever), "tick 60"}) TestServer.run(line);
                assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN) && level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
                assertTrue(TestServer.run("use " + at(lever)).contains("sound: minecraft:block.iron_door.close"));
                assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN) || level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
            } finally {
                TestServer.run("sneak off");
                TestServer.run("fill minecraft:air 7084 60 5676 7108 82 5700");
                var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.parse("minecraft:jungle_pyramid"));
                level.getChunk(7088 >> 4, 5680 >> 4).getAllStarts().remove(structure);
            }
        });
    }
}
