/*
 * Checks the spirit hall entry (SpiritRuntime.block/frame): an amethyst lens on a lodestone
 * without its purpur-and-amethyst frame fails with the frame notice; with the frame built it opens
 * the spirit menu; other items are passed on.
 */
package dev.braritec.rpg.industry.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SpiritFrameTest {
    /* Unframed lodestone: FAIL + frame notice; framed: menu; a stick: null. */
    @Test
    void lensOnFramedLodestoneOpensMenu() {
        IndustryAdmission.at(2140, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            // The lodestone sits three blocks south of the admitted spot, at the bottom middle of
            // the frame built below.
            BlockPos base = new BlockPos(2140, 70, 4013);
            level.setBlock(base, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(base), Direction.UP, base, false);
            ItemStack lens = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("amethyst_lens")));
            // With the lodestone alone the lens is refused; the notice shows only after a tick.
            assertEquals(InteractionResult.FAIL, SpiritRuntime.block(p, lens, InteractionHand.MAIN_HAND, hit));
            assertTrue(TestServer.run("tick 1").contains("actionbar: forest.spirit.frame"));
            // The frame is a 5 by 5 face along the east axis: x from -2 to 2, y from 0 to 4, with
            // the lodestone at x 0, y 0.
            for (int x = -2; x <= 2; x++) for (int y = 0; y <= 4; y++) {
                // The base is skipped so the loop does not overwrite the lodestone.
                if (x == 0 && y == 0) continue;
                BlockPos at = base.east(x).above(y);
                // Rows y 0 and 4 are purpur, corners included since the row test comes first;
                // columns x ±2 at y 1 to 3 are amethyst; the inside is cleared to air. For example
                // x -2, y 2 gives amethyst, x 1, y 0 purpur, x 0, y 2 air.
                level.setBlock(at, (y == 0 || y == 4 ? Blocks.PURPUR_BLOCK : Math.abs(x) == 2 ? Blocks.AMETHYST_BLOCK : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
            }
            assertEquals(InteractionResult.SUCCESS_SERVER, SpiritRuntime.block(p, lens, InteractionHand.MAIN_HAND, hit));
            assertTrue(TestServer.run("tick 1").contains("menu: forest.spirit.title"));
            // The menu is closed so the stick's use starts with no container open.
            p.closeContainer();
            assertNull(SpiritRuntime.block(p, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit));
        });
    }
}
