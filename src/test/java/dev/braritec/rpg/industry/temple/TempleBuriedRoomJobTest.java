/*
 * Checks the temples' buried rooms (JungleTempleMixin and DesertTempleMixin on the vanilla pieces' postProcess, through
 * TempleLayouts.generate): a jungle temple and a desert pyramid started by the host's structure verb on a stone floor at
 * y 69 stand on it, and each has its buried room below, its lectern holding the temple's book; a room's chest, bound to the
 * temple's loot table (minecraft:chests/jungle_temple, minecraft:chests/desert_pyramid), holds its loot once the player opens it.
 */
package dev.braritec.rpg.industry.temple;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TempleBuriedRoomJobTest {
    @Test
    void aJungleTempleAndADesertPyramidHaveTheirBuriedRooms() {
        ServerLevel level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        Vec3 start = player.position();
        try {
            TestServer.run("fill minecraft:stone 7008 69 5600 7019 69 5614");
            TestServer.run("fill minecraft:stone 7040 69 5600 7060 69 5620");
            String out = TestServer.run("structure minecraft:jungle_pyramid 7008 70 5600") + TestServer.run("structure minecraft:desert_pyramid 7040 70 5600");
            assertTrue(out.contains("started minecraft:jungle_pyramid") && out.contains("started minecraft:desert_pyramid"), out);
            // The temples stand on the floor (y 70); the lectern of the jungle's room is 3 below, 1 and 12 in; the desert's 11 below, 6 and 13 in.
            for (BlockPos lectern : new BlockPos[] {new BlockPos(7009, 67, 5612), new BlockPos(7046, 59, 5613)}) {
                assertTrue(level.getBlockState(lectern).is(Blocks.LECTERN), lectern + ": " + level.getBlockState(lectern));
                assertTrue(level.getBlockEntity(lectern) instanceof LecternBlockEntity desk && desk.hasBook(), lectern.toString());
            }
            // A chest of each room, 2 and 2 in (the jungle's) or 6 and 6 (the desert's), opened by the player standing beside it.
            for (BlockPos chest : new BlockPos[] {new BlockPos(7010, 67, 5602), new BlockPos(7046, 59, 5606)}) {
                TestServer.run("move " + chest.getX() + " " + chest.getY() + " " + (chest.getZ() + 1));
                assertTrue(TestServer.run("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ()).contains("menu: "), chest.toString());
                assertTrue(level.getBlockEntity(chest) instanceof ChestBlockEntity loot && !loot.isEmpty(), chest + " holds no loot");
                TestServer.run("close");
            }
        } finally {
            player.teleportTo(start.x, start.y, start.z);
            TestServer.run("fill minecraft:air 7008 62 5600 7019 80 5614");
            TestServer.run("fill minecraft:air 7040 55 5600 7060 86 5620");
            for (String id : new String[] {"minecraft:jungle_pyramid", "minecraft:desert_pyramid"}) {
                var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.parse(id));
                level.getChunk(id.contains("jungle") ? 7008 >> 4 : 7040 >> 4, 5600 >> 4).getAllStarts().remove(structure);
            }
        }
    }
}
