/*
 * Checks world generation as the host takes it: a chunk of a noise level that no save holds is
 * generated through its generator's steps (terrain, surface, the mod's ores through their placement
 * filters), and the outer End of a season End level holds the End quartz ore; the host's
 * structure verb builds the pieces of the structure it starts, so a living site's data markers
 * become its fixtures and a trial chambers start holds the mod's trial rooms; and the fossil survey
 * matches bones against the game's fossil templates.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.archaeology.FossilSurvey;
import dev.braritec.rpg.industry.trial.TrialRooms;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldGenerationJobTest {
    /**
     * The pattern matches a printed box such as "(1 2 3 to 4 5 6)". Groups 1 to 3 hold the first
     * corner and groups 4 to 6 the second, and each may be negative.
     */
    private static final Pattern BOX = Pattern.compile("\\((-?\\d+) (-?\\d+) (-?\\d+) to (-?\\d+) (-?\\d+) (-?\\d+)\\)");

    @Test
    void aNewChunkOfANoiseLevelIsGeneratedWithTerrainAndTheModsOres() {
        ServerLevel level = TestServer.host().server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:season_uhc_overworld")));
        // A noise-based generator shows that the level goes through the generator's steps rather
        // than a flat or fixed layout.
        assertInstanceOf(NoiseBasedChunkGenerator.class, level.getChunkSource().getGenerator());
        int ores = 0;
        // These are the four chunks x 40 to 41 and z 40 to 41, blocks 640 to 671 on each axis. Any
        // block whose registry path ends in "_ore" is counted, whatever its namespace.
        for (int x = 40; x < 42; x++) for (int z = 40; z < 42; z++) {
            for (BlockPos pos : level.getChunk(x, z).blockPositions())
                if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath().endsWith("_ore")) ores++;
        }
        // Column 648 lies inside chunk 40 (640 to 655), so this column was generated by the loop
        // above. Bedrock at the minimum Y and solid ground at y 20 show terrain there.
        assertTrue(level.getBlockState(new BlockPos(648, level.getMinY(), 648)).is(Blocks.BEDROCK));
        assertTrue(level.getBlockState(new BlockPos(648, 20, 648)).isSolid());
        assertTrue(ores > 0, "no ore generated");
    }

    @Test
    void theOuterEndOfASeasonLevelGeneratesTheEndQuartzOre() {
        ServerLevel level = TestServer.host().server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:season_uhc_end")));
        Block ore = BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:end_quartz_ore"));
        int quartz = 0;
        // The 64 chunks x and z 80 to 87 cover blocks 1280 to 1407, well away from the origin, in
        // the outer End.
        for (int x = 80; x < 88; x++) for (int z = 80; z < 88; z++) {
            for (BlockPos pos : level.getChunk(x, z).blockPositions())
                if (level.getBlockState(pos).getBlock() == ore) quartz++;
        }
        assertTrue(quartz > 0, "no end quartz ore generated");
    }

    @Test
    void aLivingSitesDataMarkersBecomeItsFixtures() {
        IndustryAdmission.at(5200, 5200, () -> {
            // The structure verb prints the bounding box of the structure it started, and that box
            // is parsed below.
            String out = TestServer.run("structure braritec_rpg:living_encounter_cargo_ruin 5200 70 5200");
            Matcher box = BOX.matcher(out);
            // If no box is printed, the failure message is the whole output.
            assertTrue(box.find(), out);
            try {
                // The barrel sits 12, 1, 14 from the box's first printed corner. It is found by
                // offset, since its position depends on where the host placed the structure.
                BlockPos cargo = new BlockPos(Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)), Integer.parseInt(box.group(3))).offset(12, 1, 14);
                // If no block entity is at that spot, the cast yields null and the next call fails
                // with a NullPointerException.
                Container barrel = (Container) TestServer.host().server().overworld().getBlockEntity(cargo);
                // Slot 0 must hold exactly four wheat, the fixture the data marker became.
                assertTrue(barrel.getItem(0).is(Items.WHEAT));
                assertEquals(4, barrel.getItem(0).getCount());
            } finally {
                clear(box, "braritec_rpg:living_encounter_cargo_ruin", 5200, 5200);
            }
        });
    }

    @Test
    void aTrialChambersStartHoldsTheModsTrialRooms() {
        IndustryAdmission.at(5400, 5200, () -> {
            String out = TestServer.run("structure minecraft:trial_chambers 5400 70 5200");
            Matcher box = BOX.matcher(out);
            assertTrue(box.find(), out);
            try {
                // Three by three rooms of 23 around the chunk's middle (5400, 5208), the first room's desk 5 3 3 in.
                BlockPos desk = new BlockPos(5400 - 33, 69, 5208 - 33).offset(5, 3, 3);
                ServerLevel level = TestServer.host().server().overworld();
                assertTrue(level.getBlockState(desk).is(Blocks.LECTERN));
                // Finding a trial room at the desk shows the lectern is part of a room the mod
                // recognises.
                assertNotNull(TrialRooms.find(level, desk));
            } finally {
                // The fill spans 5400 − 33 = 5367 to 5367 + 68 = 5435 on x, and 5208 − 33 = 5175
                // to 5243 on z. That is the 69-block square of three 23-block rooms, from y 69 to
                // 75.
                TestServer.run("fill minecraft:air 5367 69 5175 5435 75 5243");
                unstart("minecraft:trial_chambers", 5400, 5200);
            }
        });
    }

    @Test
    void aFossilOfTheGamesTemplatesIsSurveyed() {
        IndustryAdmission.at(5600, 5200, () -> {
            var server = TestServer.host().server();
            // This is the game's own fossil template, so the survey is checked against real
            // template bones.
            var spine = server.getStructureTemplateManager().get(Identifier.withDefaultNamespace("fossil/spine_1")).orElseThrow();
            BlockPos origin = new BlockPos(5600, 72, 5202);
            // Only bone-block positions of the template, placed at the origin with default
            // settings, are kept. These are the blocks that are placed and later removed.
            var bones = spine.filterBlocks(origin, new StructurePlaceSettings(), Blocks.BONE_BLOCK);
            try {
                for (var bone : bones) TestServer.run("place minecraft:bone_block " + bone.pos().getX() + " " + bone.pos().getY() + " " + bone.pos().getZ());
                // The survey is started from the first bone of the placed template.
                assertNotNull(FossilSurvey.find(TestServer.host().player(), bones.getFirst().pos()));
            } finally {
                for (var bone : bones) TestServer.run("place minecraft:air " + bone.pos().getX() + " " + bone.pos().getY() + " " + bone.pos().getZ());
            }
        });
    }

    /* Clears the box the host printed for a started structure and drops the start from its chunk. */
    private static void clear(Matcher box, String id, int x, int z) {
        // All six corner groups go straight into the fill command, so the cleared area is exactly
        // the printed box.
        TestServer.run("fill minecraft:air " + box.group(1) + " " + box.group(2) + " " + box.group(3) + " " + box.group(4) + " " + box.group(5) + " " + box.group(6));
        unstart(id, x, z);
    }

    /**
     * The chunk is found by shifting the block coordinates right by 4, for example 5200 >> 4 =
     * 325. The structure is then removed from the map that getAllStarts returns for that chunk.
     */
    private static void unstart(String id, int x, int z) {
        ServerLevel level = TestServer.host().server().overworld();
        var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.parse(id));
        level.getChunk(x >> 4, z >> 4).getAllStarts().remove(structure);
    }
}
