/*
 * Checks the job-site guard RailwayVillagerJobMixin puts on the step of AssignProfessionFromJobSite that
 * turns a villager's potential job site into its job: a railway desk in unclaimed land becomes the
 * villager's job site, while a desk inside a beacon claim of no town of the villager's is refused and
 * forgotten.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.rail.RailwayVillager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RailwayDeskJobTest {

    /** A villager next to a railway desk runs the job-site step with the desk as its potential site. */
    private static Villager assign(ServerLevel level, BlockPos desk, boolean assigned) {
        // The desk block is set before the villager exists, so the remembered position already
        // holds a railway desk when the step runs.
        level.setBlock(desk, RailwayVillager.desk().defaultBlockState(), Block.UPDATE_ALL);
        Villager villager = new Villager(EntityTypes.VILLAGER, level);
        // The villager stands on the block centre one block south of the desk: a desk at (10, 64,
        // 10) puts it at (10.5, 64, 11.5).
        villager.setPos(desk.getX() + 0.5, desk.getY(), desk.getZ() + 1.5);
        GlobalPos site = GlobalPos.of(Level.OVERWORLD, desk);
        villager.getBrain().setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, site);
        // trigger returns whether the step started, so the expected result is the assigned flag
        // itself.
        assertEquals(assigned, AssignProfessionFromJobSite.create().trigger(level, villager, level.getGameTime()));
        // An accepted desk must be stored as exactly the same GlobalPos; a refused one leaves
        // JOB_SITE empty.
        assertEquals(assigned ? Optional.of(site) : Optional.empty(), villager.getBrain().getMemory(MemoryModuleType.JOB_SITE));
        // The potential site is cleared in both outcomes, so a refused desk is not left pending.
        assertFalse(villager.getBrain().hasMemoryValue(MemoryModuleType.POTENTIAL_JOB_SITE));
        return villager;
    }

    @Test
    void deskInUnclaimedLandBecomesTheJobSite() {
        var level = TestServer.host().server().overworld();
        // The desk goes one block above the position IndustryAdmission.floor gives for column
        // 2480, 4580.
        BlockPos desk = IndustryAdmission.floor(2480, 4580).above();
        try {
            assign(level, desk, true);
        } finally {
            // Clearing the desk in finally keeps a failed assertion from leaving a railway desk in
            // the server's world.
            level.setBlock(desk, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void deskInsideAnotherBeaconClaimIsRefused() {
        IndustryAdmission.at(5330, 5330, () -> {
            var owner = TestServer.host().player();
            ServerLevel level = owner.level();
            // The owner's rotation is saved and zeroed so the eye position and the beacon offset
            // below are the same on every run; the finally block puts it back.
            float yaw = owner.getYRot(), pitch = owner.getXRot();
            owner.setYRot(0);
            owner.setXRot(0);
            BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
            // A 3x3 iron base one block under the beacon gives it the one-level pyramid a beacon
            // needs to be active.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 1");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            // The claim reply is matched by its translation key, and the whole reply becomes the
            // failure message.
            String claimed = TestServer.run("/faro reclamar");
            assertTrue(claimed.contains("claim.claimed"), claimed);
            BlockPos desk = new BlockPos(5332, 70, 5330);
            try {
                assign(level, desk, false);
            } finally {
                level.setBlock(desk, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The claim is abandoned before the rotation is restored and the result checked,
                // so a failed abandon still leaves the owner's view restored.
                String abandoned = TestServer.run("/faro abandonar confirmar");
                owner.setYRot(yaw);
                owner.setXRot(pitch);
                assertTrue(abandoned.contains("claim.abandoned"), abandoned);
            }
        });
    }
}
