/*
 * Checks acoustic investigation outside the field (EchoService.block/journal): a spyglass on a sculk
 * catalyst away from the deep dark records no clue and is passed on, and the journal still counts
 * no clues, traces or solved cases; in an ancient city started by the host's structure verb a sneaking
 * book on a vanilla sculk sensor opens the echo desk, and in a session started there a button pressed by the sensor, a
 * game event the level hands the sensor's vibration listener (VibrationSystem.Listener.handleGameEvent, where EchoService.received
 * joins), is recorded.
 */
package dev.braritec.rpg.industry.echo;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

class EchoServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* A catalyst on a plains floor: no clue, journal still at zero. */
    void nothingRecordedOutsideField() {
        IndustryAdmission.at(1895, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos catalyst = new BlockPos(1896, 70, 3805);
            level.setBlock(catalyst, Blocks.SCULK_CATALYST.defaultBlockState(), Block.UPDATE_ALL);
            assertNull(EchoService.block(player, new ItemStack(Items.SPYGLASS), InteractionHand.MAIN_HAND, hit(catalyst)));
            assertFalse(TestServer.run("tick 1").contains("echo.braritec_rpg"));
            assertEquals("echo.braritec_rpg.journal[0, 0, 0]\necho.braritec_rpg.journal_field", Printed.text(EchoService.journal(player)));
        });
    }

    /* In an ancient city the host started (its shell of rooms built), sneaking with a book on a placed vanilla sculk sensor opens the echo desk. */
    @Test
    void sculkSensorOpensTheDeskInAnAncientCity() {
        IndustryAdmission.at(1895, 3825, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("structure minecraft:ancient_city 1896 69 3825");
            TestServer.run("place minecraft:sculk_sensor 1896 70 3825");
            try {
                TestServer.run("sneak on");
                TestServer.run("hold minecraft:book");
                assertTrue(TestServer.run("use 1896 70 3825").contains("menu: echo.braritec_rpg.title"));
            } finally {
                TestServer.run("sneak off");
                unstart(level, new BlockPos(1896, 70, 3825));
                TestServer.run("fill minecraft:air 1887 68 3823 1905 74 3841");
            }
        });
    }

    /* A field session started from the desk: a button pressed by the sensor is a block activation its vibration listener hears, recorded as a sample; a block broken there is heard and not recorded. */
    @Test
    void aVibrationTheSensorHearsIsRecordedInASession() {
        IndustryAdmission.at(1895, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos sensor = new BlockPos(1896, 70, 3845);
            TestServer.run("structure minecraft:ancient_city 1896 69 3845");
            TestServer.run("place minecraft:sculk_sensor 1896 70 3845");
            EchoState.Folio folio = EchoService.folio(player);
            try {
                TestServer.run("sneak on");
                TestServer.run("hold minecraft:book");
                TestServer.run("use 1896 70 3845");
                assertTrue(TestServer.run("click 19").contains("chat: echo.braritec_rpg.instructions.0"));
                TestServer.run("sneak off");
                TestServer.run("hold minecraft:air");
                TestServer.run("place minecraft:stone 1898 70 3845");
                assertTrue(TestServer.run("break 1898 70 3845").contains("broke"));
                assertEquals(folio.samples().size(), EchoService.folio(player).samples().size());
                TestServer.run("place minecraft:stone_button 1898 70 3845");
                assertTrue(TestServer.run("use 1898 70 3845").contains("chat: echo.braritec_rpg.recorded[echo.braritec_rpg.sample.2]"));
                assertEquals(1, EchoService.folio(player).samples().size() - folio.samples().size());
            } finally {
                EchoService.cancel(player);
                EchoService.state(player).put(player.getUUID(), folio);
                TestServer.run("sneak off");
                unstart(level, sensor);
                TestServer.run("fill minecraft:air 1887 68 3839 1905 74 3857");
                TestServer.run("tick 0");
            }
        });
    }

    /* Drops the ancient city the host started in the chunk of a position. */
    private static void unstart(Level level, BlockPos pos) {
        var city = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOptional(Identifier.withDefaultNamespace("ancient_city")).orElseThrow();
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getAllStarts().remove(city);
    }
}
