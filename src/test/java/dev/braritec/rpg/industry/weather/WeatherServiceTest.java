/*
 * Checks the local weather help document (WeatherService.document): its sections and the
 * configured ritual costs; and that a book on a cauldron finds the station only once the vanilla
 * lightning rod stands on its amethyst block.
 */
package dev.braritec.rpg.industry.weather;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class WeatherServiceTest {
    /* The cost line carries the weather settings between the knowledge and limits sections. */
    @Test
    void document() {
        String text = Printed.text(WeatherService.document(TestServer.host().player()));
        assertTrue(text.contains("weather.braritec_rpg.knowledge\n\nweather.braritec_rpg.costs[2, 2, 6, 2.0, 10.0, 3, 60]\n\nweather.braritec_rpg.limits"), text);
    }

    /* A book on a cauldron beside an amethyst block: nothing without the lightning rod on it, the station with it. */
    @Test
    void lightningRodCompletesTheStation() {
        IndustryAdmission.at(2360, 4130, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos cauldron = new BlockPos(2361, 70, 4130);
            level.setBlock(cauldron, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(cauldron.east(), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(cauldron), Direction.UP, cauldron, false);
            assertNull(WeatherService.use(player, level, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit));
            level.setBlock(cauldron.east().above(), BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("lightning_rod")).defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, WeatherService.use(player, level, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit));
        });
    }
}
