/*
 * Checks the villager workstation inspection line: a villager with no remembered job site, a job
 * site in another dimension, a removed workstation block and a station out of range.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VillagerWorkstationInspectionTest {
    @Test
    void inspectionNamesTheJobSiteProblem() {
        ServerPlayer player = TestServer.host().player();
        ServerLevel level = player.level();
        player.teleportTo(1760.5, 70, 1760.5);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            level.setBlock(new BlockPos(1760 + dx, 69, 1760 + dz), Blocks.STONE.defaultBlockState(), 3);
        Villager villager = EntityTypes.VILLAGER.spawn(level, new BlockPos(1761, 70, 1761), EntitySpawnReason.NATURAL);
        VillagerWorkstationInspection.show(villager, player);
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.no_station"));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(Level.NETHER, new BlockPos(1763, 70, 1761)));
        VillagerWorkstationInspection.show(villager, player);
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.other_dimension"));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), new BlockPos(1763, 70, 1761)));
        VillagerWorkstationInspection.show(villager, player);
        String out = TestServer.run("tick 1");
        assertTrue(out.contains("villager.braritec_rpg.inspection.missing") && !out.contains("inspection.linked"), out);
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), new BlockPos(1761, 70, 1795)));
        VillagerWorkstationInspection.show(villager, player);
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.unavailable"));
        villager.discard();
    }
}
