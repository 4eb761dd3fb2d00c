/*
 * Checks the straw-bed camp: a sneaking use needs a lit campfire nearby, then starts a camp that
 * blocks a second one on the same bed, and damage cancels it.
 */
package dev.braritec.rpg.rest;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StrawBedCampTest {
    /**
     * The head goes at FOOT.east(). FIRE lies two blocks off the foot on both x and z, close
     * enough for the camp to start once the fire is lit.
     */
    private static final BlockPos FOOT = new BlockPos(1331, 70, 3330);
    private static final BlockPos FIRE = new BlockPos(1329, 70, 3332);

    @Test
    void campNeedsAFireBlocksTheBedAndEndsOnDamage() {
        IndustryAdmission.at(1330, 3330, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            // The original energy attachment and health are saved here and put back in finally.
            var energy = PlayerEnergyAttachments.getOrCreate(player);
            float health = player.getHealth();
            // The bed faces east, so the head half sits at FOOT.east(), the side the bed faces.
            var bed = Blocks.STRAW_BED.defaultBlockState().setValue(AbstractBedBlock.FACING, Direction.EAST);
            try {
                // Puts the player's energy into a fixed state before the camp attempts; the saved
                // attachment is restored afterwards.
                player.setAttached(PlayerEnergyAttachments.PLAYER_ENERGY, energy.withState(1, false));
                level.setBlock(FOOT, bed.setValue(AbstractBedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
                level.setBlock(FOOT.east(), bed.setValue(AbstractBedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
                // A camp starts only from a sneaking use.
                TestServer.sneak(TestServer.host().player(), true);
                // With no campfire nearby the use fails, and the needs_fire message shows in the
                // next tick's output.
                assertEquals(InteractionResult.FAIL, RestService.useStrawBed(player, FOOT));
                assertTrue(TestServer.run("tick 0").contains("rest.braritec_rpg.needs_fire"));
                level.setBlock(FIRE, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true), Block.UPDATE_ALL);
                // With a lit campfire placed, the same sneaking use starts the camp.
                assertEquals(InteractionResult.SUCCESS_SERVER, RestService.useStrawBed(player, FOOT));
                assertTrue(TestServer.run("tick 0").contains("rest.braritec_rpg.started"));
                TestServer.sneak(TestServer.host().player(), false);
                // Even without sneaking, the head half of the bed is refused, because the running
                // camp holds this bed.
                assertEquals(InteractionResult.FAIL, RestService.useStrawBed(player, FOOT.east()));
                player.hurtServer(level, player.damageSources().generic(), 1.0F);
                assertTrue(TestServer.run("tick 0").contains("rest.braritec_rpg.cancelled.damage"));
                // After the damage cancels the camp, a plain use returns PASS instead of FAIL: the
                // bed is no longer held.
                assertEquals(InteractionResult.PASS, RestService.useStrawBed(player, FOOT));
            } finally {
                TestServer.sneak(TestServer.host().player(), false);
                // Deals damage again so that a camp still running after a failed assertion is
                // cancelled, then restores the saved health.
                player.hurtServer(level, player.damageSources().generic(), 1.0F);
                player.setHealth(health);
                player.setAttached(PlayerEnergyAttachments.PLAYER_ENERGY, energy);
                level.setBlock(FOOT, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(FOOT.east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(FIRE, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
