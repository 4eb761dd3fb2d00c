/*
 * Checks the weaver's tripwire sensor from the server host's lines: two tripwire hooks the player
 * hangs facing each other on the sides of two walls, the weaver's sensor action (its brush menu)
 * offers the line, bought with three strings, and a zombie standing across the line powers both
 * hooks at the weaver's next check.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class WeaverSensorJobTest {
    @Test
    void aZombieAcrossTheWeaversLinePowersItsHooks() {
        IndustryAdmission.at(7590, 7530, () -> {
            var level = TestServer.host().server().overworld();
            var player = TestServer.host().player();
            BlockPos west = new BlockPos(7588, 70, 7532), east = new BlockPos(7592, 70, 7532);
            try {
                for (String line : new String[] {"fill minecraft:stone 7587 70 7532 7587 71 7532", "fill minecraft:stone 7593 70 7532 7593 71 7532",
                        "hold minecraft:tripwire_hook 2", "use 7587 70 7532", "use 7593 70 7532",
                        "hold minecraft:brush", "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:string\",count:8}}", "tick 1",
                        "summon braritec_rpg:weaver_spider 7590 70 7534", "interact 7590 70 7534", "click 3"})
                    TestServer.run(line);
                assertEquals(Direction.EAST, level.getBlockState(west).getValue(TripWireHookBlock.FACING));
                assertEquals(Direction.WEST, level.getBlockState(east).getValue(TripWireHookBlock.FACING));
                String out = TestServer.run("click 0");
                assertEquals(5, player.getInventory().countItem(Items.STRING), out);
                TestServer.run("summon minecraft:zombie 7590 70 7532 {NoAI:1b}");
                // The line reads the zombie at the hooks' next scheduled ticks.
                for (int i = 0; i < 20 && !level.getBlockState(west).getValue(TripWireHookBlock.POWERED); i++) TestServer.run("tick 5");
                assertTrue(level.getBlockState(west).getValue(TripWireHookBlock.POWERED));
                assertTrue(level.getBlockState(east).getValue(TripWireHookBlock.POWERED));
            } finally {
                TestServer.run("close");
                level.getEntitiesOfClass(LivingEntity.class, new AABB(new BlockPos(7590, 70, 7533)).inflate(6), e -> !(e instanceof net.minecraft.server.level.ServerPlayer))
                        .forEach(Entity::discard);
                TestServer.run("fill minecraft:air 7587 70 7532 7593 71 7532");
            }
        });
    }
}
