/*
 * Checks the villager workstation inspection line: a villager with no remembered job site, a job
 * site in another dimension, a removed workstation block and a station out of range; and, from the
 * host as a player asks, a villager that took a composter as its job site, whose path to it is
 * searched over its navigation's node evaluator, named with the composter's state.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls the workstation inspection directly on a spawned villager whose JOB_SITE memory is
 * rewritten step by step, and reads the message the next tick prints. That message names which
 * case stopped the job site: none remembered, another dimension, no block at the spot, or out of
 * reach. A second test plays the case a player actually meets, sneaking with a stick and
 * interacting with a villager that claimed a composter, and expects the linked station to be
 * named. Each show call must be followed by a tick, because its output appears in what the tick
 * prints.
 */
class VillagerWorkstationInspectionTest {
    @Test
    void inspectionNamesTheJobSiteProblem() {
        ServerPlayer player = TestServer.host().player();
        ServerLevel level = player.level();
        player.teleportTo(1760.5, 70, 1760.5);
        // Lays a 9 by 9 stone floor under the spot, so the villager and the pathing checks stand
        // on solid ground whatever the terrain is.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            level.setBlock(new BlockPos(1760 + dx, 69, 1760 + dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        Villager villager = EntityTypes.VILLAGER.spawn(level, new BlockPos(1761, 70, 1761), EntitySpawnReason.NATURAL);
        VillagerWorkstationInspection.show(villager, player);
        // A freshly spawned villager has no JOB_SITE memory yet, which gives the no_station case.
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.no_station"));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(Level.NETHER, new BlockPos(1763, 70, 1761)));
        VillagerWorkstationInspection.show(villager, player);
        // A site in the Nether is reported as other_dimension, before any block lookup.
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.other_dimension"));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), new BlockPos(1763, 70, 1761)));
        VillagerWorkstationInspection.show(villager, player);
        String out = TestServer.run("tick 1");
        // The overworld spot two blocks east has no workstation block, so it is reported as
        // missing and must not read as linked.
        assertTrue(out.contains("villager.braritec_rpg.inspection.missing") && !out.contains("inspection.linked"), out);
        // At z 1795 the site lies 34 blocks from the villager, which is reported as unavailable.
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), new BlockPos(1761, 70, 1795)));
        VillagerWorkstationInspection.show(villager, player);
        assertTrue(TestServer.run("tick 1").contains("villager.braritec_rpg.inspection.unavailable"));
        villager.discard();
    }

    @Test
    void aSneakingStickOnAVillagerWithAJobSiteNamesItsStation() {
        IndustryAdmission.at(-14410, 9730, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            try {
                // Places the composter three blocks east and the villager next to it, waits 60
                // ticks for it to claim the site, then holds a stick and sneaks as the inspection
                // expects.
                for (String line : new String[]{"place minecraft:composter ~3 ~ ~", "summon minecraft:villager ~2 ~ ~1", "tick 60", "hold minecraft:stick", "sneak on"})
                    TestServer.run(line);
                String out = TestServer.run("interact ~2 ~ ~1");
                // -14407 is the admission x of -14410 plus the composter's offset of 3, and either
                // shift state is accepted because the test does not set the time of day.
                assertTrue(out.contains("linked[block.minecraft.composter, -14407, 70, 9730]")
                        && (out.contains("inspection.off_shift") || out.contains("inspection.working")), out);
            } finally {
                TestServer.run("sneak off");
                TestServer.run("fill minecraft:air ~3 ~ ~ ~3 ~ ~");
                // Sneaking, the composter and every villager within 16 blocks are cleared, so
                // later tests using this spot start empty.
                level.getEntitiesOfClass(Villager.class, new AABB(new BlockPos(-14410, 70, 9730)).inflate(16)).forEach(Villager::discard);
            }
        });
    }
}
