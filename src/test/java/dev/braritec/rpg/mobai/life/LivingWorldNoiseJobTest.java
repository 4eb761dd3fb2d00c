/*
 * Checks the noises LivingWorldNoiseMixin takes from ServerLevel.gameEvent and levelEvent: an explosion
 * is heard within 16 blocks, a bell within 12, another block change not at all, and a door knock
 * (level event 1019) next to a fresh noise is dropped as a repeat.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Drives the running server's overworld with real game and level events and reads back
 * LivingWorldNoise.nearby, which answers with the noise heard at a spot since a given game time,
 * or null. The events and the lookups share the level's recorded noises, so order matters: each
 * noise is sent before it is looked up, and the knock comes after the bell.
 */
class LivingWorldNoiseJobTest {

    @Test
    void explosionsAndBellsHeardWithinTheirRadius() {
        var level = TestServer.host().server().overworld();
        // One tick before now, so noises stamped at the current tick are later than it.
        long after = level.getGameTime() - 1;
        // The blast and the bell sit 100 blocks apart on both x and z, beyond the 16 and 12 block
        // radii, so neither noise answers the other's lookups.
        BlockPos blast = IndustryAdmission.floor(2450, 4450).above();
        level.gameEvent(GameEvent.EXPLODE, Vec3.atCenterOf(blast), GameEvent.Context.of((net.minecraft.world.entity.Entity) null));
        assertEquals(16, LivingWorldNoise.nearby(level, blast.offset(15, 0, 0), after).radius());
        assertNull(LivingWorldNoise.nearby(level, blast.offset(17, 0, 0), after));
        BlockPos bell = IndustryAdmission.floor(2550, 4550).above();
        BlockPos stone = bell.offset(3, 0, 0);
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.gameEvent(GameEvent.BLOCK_CHANGE, Vec3.atCenterOf(stone), GameEvent.Context.of(Blocks.STONE.defaultBlockState()));
        // Nothing is heard 3 blocks from the bell yet, because the bell's own change has not been
        // sent.
        assertNull(LivingWorldNoise.nearby(level, stone, after));
        level.gameEvent(GameEvent.BLOCK_CHANGE, Vec3.atCenterOf(bell), GameEvent.Context.of(Blocks.BELL.defaultBlockState()));
        assertEquals(bell, LivingWorldNoise.nearby(level, bell.offset(0, 0, 12), after).position());
        assertNull(LivingWorldNoise.nearby(level, bell.offset(0, 0, 13), after));
        // The knock is one block east of the bell, and the lookup at the bell still returns the
        // bell's position.
        level.levelEvent(null, 1019, bell.offset(1, 0, 0), 0);
        assertEquals(bell, LivingWorldNoise.nearby(level, bell, after).position());
        level.setBlock(bell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
