/*
 * Checks winter snow (ServerLevel.tickPrecipitation through SeasonClimateService.shouldWinterSnow):
 * in a taiga (base temperature 0.25, too warm for vanilla snow), rain (/weather rain) on the first day of winter
 * settles as a snow layer on open ground, while the same rain in summer leaves the ground bare.
 */
package dev.braritec.rpg.season;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WinterSnowTest {
    @Test
    void winterRainSettlesAsSnowInATaiga() {
        IndustryAdmission.at(1270, 3270, () -> {
            var level = TestServer.host().server().overworld();
            long time = level.getGameTime();
            boolean raining = level.isRaining();
            BlockPos ground = new BlockPos(1272, 70, 3270);
            Holder<Biome> before = biome(level, ground, new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("taiga")), new Biome(true, 0.25F)));
            try {
                TestServer.run("/weather rain");
                level.setGameTime(24L * 24_000L + 100L);
                assertTrue(TestServer.run("/temporada").contains("season.braritec_rpg.summer"));
                level.tickPrecipitation(ground);
                assertFalse(level.getBlockState(ground).is(Blocks.SNOW));
                level.setGameTime(3L * 24 * 24_000L + 100L);
                assertTrue(TestServer.run("/temporada").contains("season.braritec_rpg.winter"));
                level.tickPrecipitation(ground);
                assertTrue(level.getBlockState(ground).is(Blocks.SNOW), level.getBlockState(ground).toString());
            } finally {
                level.setBlock(ground, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                biome(level, ground, before);
                TestServer.run(raining ? "/weather rain" : "/weather clear");
                level.setGameTime(time);
            }
        });
    }

    /* Sets the biome of the chunk at a position, as /fillbiome does (ChunkAccess.fillBiomesFromNoise), and hands back the old one there. */
    private static Holder<Biome> biome(Level level, BlockPos pos, Holder<Biome> biome) {
        var chunk = level.getChunkAt(pos);
        Holder<Biome> old = level.getBiome(pos);
        chunk.fillBiomesFromNoise((x, y, z) -> biome);
        return old;
    }
}
