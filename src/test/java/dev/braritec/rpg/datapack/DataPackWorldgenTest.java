/*
 * Checks the worldgen that ships: the mod's placed features are in their biomes' generation
 * settings once the biome modifications apply, and a challenge generator is created inside a
 * wayfarer watchtower (a structure of the mod) that the host starts where the player looks
 * (the host's "structure" input).
 */
package dev.braritec.rpg.datapack;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.worldgen.RpgWorldgenKeys;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataPackWorldgenTest {
    /**
     * features() holds one list per decoration step in ordinal order, so SURFACE_STRUCTURES
     * (ordinal 4) reads the fifth list; the feature counts as placed when any holder in that list
     * has its key.
     */
    private static boolean placed(ResourceKey<Biome> biome, GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
        var access = DataPacks.loaded().registryAccess();
        Biome value = access.lookupOrThrow(Registries.BIOME).getValue(biome);
        return value.getGenerationSettings().features().get(step.ordinal()).stream().anyMatch((Holder<PlacedFeature> holder) -> holder.is(feature));
    }

    private static ResourceKey<Biome> biome(String id) {
        return ResourceKey.create(Registries.BIOME, Identifier.parse(id));
    }

    @Test
    void placedFeaturesAreInTheirBiomes() {
        assertTrue(placed(Biomes.PLAINS, GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.WAYFARER_SHRINE));
        assertTrue(placed(biome("braritec_rpg:wishing_forest"), GenerationStep.Decoration.VEGETAL_DECORATION, RpgWorldgenKeys.ANCIENT_OAK_BEES));
        assertTrue(placed(Biomes.DESERT, GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.ROCK_SALT));
        assertTrue(placed(biome("braritec_rpg:linked_geode_cathedrals"), GenerationStep.Decoration.UNDERGROUND_DECORATION, RpgWorldgenKeys.CAVE_RUBBLE));
        assertTrue(placed(biome("braritec_rpg:progress_void_embers"), GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.END_METEORITE));
        assertTrue(placed(biome("braritec_rpg:linked_slag_canyons"), GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse("braritec_rpg:nether_tin_ore"))));
        // A negative case: the shrine is not added to the desert, so the biome modification
        // reaches only the biomes it selects.
        assertFalse(placed(Biomes.DESERT, GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.WAYFARER_SHRINE));
    }

    @Test
    void aChallengeGeneratorIsCreatedInsideAWatchtower() {
        var server = DataPacks.loaded();
        // The structure value is kept so that the finally block can remove its start from the
        // chunk.
        Structure watchtower = server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(Identifier.parse("braritec_rpg:wayfarer_watchtower"));
        IndustryAdmission.at(3420, 3300, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            // Pitch 90 looks straight down.
            player.setXRot(90);
            // 3420 >> 4 = 213 and 3300 >> 4 = 206, the chunk named in the expected start message.
            var chunk = level.getChunk(3420 >> 4, 3300 >> 4);
            var state = ChallengeGeneratorState.get(server);
            // The entry count before the command lets the test check that the create command added
            // an entry.
            int before = state.entries().size();
            try {
                assertTrue(TestServer.run("structure braritec_rpg:wayfarer_watchtower 3420 70 3300")
                        .contains("server: started braritec_rpg:wayfarer_watchtower in chunk 213 206 (3404 62 3294 to 3428 86 3314)"));
                String out = TestServer.run("/generador crear confirmar");
                assertTrue(out.contains("Generador de desafío básico creado."), out);
                assertTrue(state.entries().size() > before);
            } finally {
                // Cleanup runs in this order: drop the generator entry, clear its block, remove
                // the structure start from the chunk, then fill the structure's box with air.
                state.removeAt(level.dimension().identifier().toString(), new BlockPos(3420, 70, 3300));
                level.setBlock(new BlockPos(3420, 70, 3300), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                chunk.getAllStarts().remove(watchtower);
                TestServer.run("fill minecraft:air 3404 62 3294 3428 86 3314");
                player.setXRot(0);
            }
        });
    }
}
