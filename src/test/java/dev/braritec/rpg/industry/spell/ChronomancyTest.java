/*
 * Checks the chronomancy trigger (Chronomancy.use): a sneaking clock use on an amethyst block is
 * refused with the knowledge notice for a player who has not learned it; without sneaking or on
 * another block the click is passed on.
 */
package dev.braritec.rpg.industry.spell;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ChronomancyTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Unlearned: FAIL with the knowledge notice; standing or on stone: null. */
    @Test
    void clockOnAmethystNeedsKnowledge() {
        IndustryAdmission.at(2020, 4070, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos amethyst = new BlockPos(2022, 70, 4070);
            TestServer.host().server().overworld().setBlock(amethyst, Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CLOCK));
            assertNull(Chronomancy.use(p, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit(amethyst)));
            TestServer.sneak(p, true);
            try {
                assertEquals(InteractionResult.FAIL, Chronomancy.use(p, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit(amethyst)));
                assertTrue(TestServer.run("tick 1").contains("actionbar: chronomancy.braritec_rpg.knowledge"));
                assertNull(Chronomancy.use(p, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit(amethyst.below())));
            } finally {
                TestServer.sneak(p, false);
            }
        });
    }
}
