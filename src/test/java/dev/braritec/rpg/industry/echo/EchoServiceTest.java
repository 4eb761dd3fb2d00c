/*
 * Checks acoustic investigation outside the field (EchoService.block/journal): a spyglass on a sculk
 * catalyst away from the deep dark records no clue and is passed on, and the journal still counts
 * no clues, traces or solved cases; in an ancient city started by the host's structure verb a sneaking
 * book on a vanilla sculk sensor opens the echo desk, and in a session started there a vibration the sensor's listener hears
 * (VibrationSystem.Listener.handleGameEvent through EchoService.received) is recorded.
 */
package dev.braritec.rpg.industry.echo;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import java.util.Optional;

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
            level.setBlock(catalyst, Blocks.SCULK_CATALYST.defaultBlockState(), 3);
            assertNull(EchoService.block(player, new ItemStack(Items.SPYGLASS), InteractionHand.MAIN_HAND, hit(catalyst)));
            assertFalse(TestServer.run("tick 1").contains("echo.braritec_rpg"));
            assertEquals("echo.braritec_rpg.journal[0, 0, 0]\necho.braritec_rpg.journal_field", EchoService.journal(player).getString());
        });
    }

    /* In an ancient city the host started, sneaking with a book on a placed vanilla sculk sensor opens the echo desk. */
    @Test
    void sculkSensorOpensTheDeskInAnAncientCity() {
        IndustryAdmission.at(1895, 3825, () -> {
            var level = TestServer.host().server().overworld();
            TestServer.run("place minecraft:sculk_sensor 1896 70 3825");
            TestServer.run("structure minecraft:ancient_city 1896 69 3825");
            try {
                TestServer.run("sneak on");
                TestServer.run("hold minecraft:book");
                assertTrue(TestServer.run("use 1896 70 3825").contains("menu: echo.braritec_rpg.title"));
            } finally {
                TestServer.run("sneak off");
                unstart(level, new BlockPos(1896, 70, 3825));
            }
        });
    }

    /* A field session started from the desk: a step the sensor's vibration listener hears is recorded as a sample. */
    @Test
    void aVibrationTheSensorHearsIsRecordedInASession() {
        IndustryAdmission.at(1895, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos sensor = new BlockPos(1896, 70, 3845);
            level.setBlock(sensor, BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("sculk_sensor")).defaultBlockState(), 3);
            TestServer.run("structure minecraft:ancient_city 1896 69 3845");
            EchoState.Folio folio = EchoService.folio(player);
            TestServer.sneak(player, true);
            try {
                EchoService.block(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(sensor));
                player.containerMenu.clicked(19, 0, ContainerInput.PICKUP, player);
                var listener = new VibrationSystem.Listener(at -> Optional.of(Vec3.atCenterOf(sensor)));
                assertTrue(listener.handleGameEvent(level, GameEvent.STEP, GameEvent.Context.of(player), player.position()));
                assertTrue(TestServer.run("tick 0").contains("chat: echo.braritec_rpg.recorded[echo.braritec_rpg.sample.0]"));
                assertEquals(1, EchoService.folio(player).samples().size() - folio.samples().size());
            } finally {
                EchoService.cancel(player);
                EchoService.state(player).put(player.getUUID(), folio);
                TestServer.sneak(player, false);
                unstart(level, sensor);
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
