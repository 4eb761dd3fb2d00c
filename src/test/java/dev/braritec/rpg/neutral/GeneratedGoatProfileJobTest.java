/*
 * Checks the creatures a generated chunk spawns (NaturalSpawner.spawnMobsForChunkGeneration at the chunk's spawn
 * step): the chunks of the snowy slopes of a noise level that no save holds spawn goats as they generate, one chunk in
 * about twenty, for a CHUNK_GENERATION spawn, which NeutralMobRpgService gives a neutral profile.
 */
package dev.braritec.rpg.neutral;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class GeneratedGoatProfileJobTest {
    @Test
    void aGeneratedChunksGoatHasItsNeutralProfile() {
        ServerLevel level = TestServer.host().server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:season_hardcore_overworld")));
        var source = level.getChunkSource().getGenerator().getBiomeSource();
        var climate = level.getChunkSource().randomState().sampler();
        List<Goat> goats = new ArrayList<>();
        // The season's seed is its own, so its snowy slopes are looked for (the biome at a chunk's corner, on top), and generated until a goat comes.
        for (int i = 0; i < 256 * 256 && goats.isEmpty(); i++) {
            ChunkPos pos = new ChunkPos(i % 256 - 128, i / 256 - 128);
            if (!source.getNoiseBiome(pos.getMinBlockX() >> 2, level.getMaxY() >> 2, pos.getMinBlockZ() >> 2, climate).is(Biomes.SNOWY_SLOPES)) continue;
            level.getChunk(pos.x(), pos.z());
            goats.addAll(level.getEntitiesOfClass(Goat.class, new AABB(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1, level.getMaxY(), pos.getMaxBlockZ() + 1)));
        }
        assertFalse(goats.isEmpty(), "no goat generated");
        assertTrue(goats.stream().allMatch(goat -> NeutralMobAttachments.profile(goat) != null));
    }
}
