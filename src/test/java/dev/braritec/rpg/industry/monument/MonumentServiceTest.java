/*
 * Checks the compass click on a monument (MonumentService.block): it opens the monument menu on a
 * beacon, ignores other blocks and other items, and is denied to a player without access.
 */
package dev.braritec.rpg.industry.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

class MonumentServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* A compass on a beacon opens the menu; a compass on stone or a stick on the beacon pass; a spectator is denied. */
    @Test
    void compassOpensMonumentMenu() {
        IndustryAdmission.at(2060, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos beacon = new BlockPos(2062, 70, 2100);
            TestServer.host().server().overworld().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack compass = new ItemStack(Items.COMPASS);
            assertEquals(InteractionResult.SUCCESS, MonumentService.block(p, compass, InteractionHand.MAIN_HAND, hit(beacon)));
            assertTrue(TestServer.run("tick 1").contains("menu: monument.braritec_rpg.title"));
            p.closeContainer();
            assertNull(MonumentService.block(p, compass, InteractionHand.MAIN_HAND, hit(beacon.below())));
            assertNull(MonumentService.block(p, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(beacon)));
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            try {
                assertEquals(InteractionResult.FAIL, MonumentService.block(p, compass, InteractionHand.MAIN_HAND, hit(beacon)));
                assertTrue(TestServer.run("tick 1").contains("chat: monument.braritec_rpg.denied"));
            } finally {
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            }
        });
    }
}
