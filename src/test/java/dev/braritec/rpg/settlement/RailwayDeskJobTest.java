/*
 * Checks the job-site guard RailwayVillagerJobMixin applies (RailwayVillager.mayUse): a villager may take
 * a railway desk in unclaimed land of its own dimension, not a station that is no desk or in another level.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.rail.RailwayVillager;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RailwayDeskJobTest {

    @Test
    void villagerTakesOnlyARealDeskInItsLevel() {
        var level = TestServer.host().server().overworld();
        var desk = IndustryAdmission.floor(2480, 4580).above();
        var villager = new Villager(EntityTypes.VILLAGER, level);
        villager.setPos(2480.5, 70, 4581.5);
        level.setBlock(desk, RailwayVillager.desk().defaultBlockState(), 3);
        try {
            assertTrue(RailwayVillager.mayUse(villager, GlobalPos.of(Level.OVERWORLD, desk)));
            assertFalse(RailwayVillager.mayUse(villager, GlobalPos.of(Level.NETHER, desk)));
            level.setBlock(desk, Blocks.STONE.defaultBlockState(), 3);
            assertFalse(RailwayVillager.mayUse(villager, GlobalPos.of(Level.OVERWORLD, desk)));
        } finally {
            level.setBlock(desk, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
