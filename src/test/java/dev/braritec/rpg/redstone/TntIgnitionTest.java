/*
 * Checks TNT as a player lights it (ServerPlayerGameMode.useItemOn): flint and steel on a TNT block
 * removes the block and primes a TNT entity in its place.
 */
package dev.braritec.rpg.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Lights TNT through the same game-mode path a player's click takes, not by calling the block
 * directly.
 */
class TntIgnitionTest {
    @Test
    void flintAndSteelPrimesTnt() {
        IndustryAdmission.at(1905, 1945, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos tnt = new BlockPos(1907, 70, 1945);
            player.level().setBlock(tnt, Blocks.TNT.defaultBlockState(), Block.UPDATE_ALL);
            // The same stack is put in the main hand and passed to useItemOn, so the hand and the
            // used item agree.
            ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
            player.setItemInHand(InteractionHand.MAIN_HAND, flint);
            // The hit is on the TNT's top face at its centre, as a click from above would land.
            player.gameMode.useItemOn(player, player.level(), flint, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(tnt), Direction.UP, tnt, false));
            // No tick is run, so the block must already be gone straight after the use.
            assertTrue(player.level().getBlockState(tnt).isAir());
            // Only the TNT block's own box is searched, and exactly one primed entity must be in
            // it.
            List<PrimedTnt> primed = player.level().getEntitiesOfClass(PrimedTnt.class, new AABB(tnt));
            assertEquals(1, primed.size());
            // Discarded so it does not explode on later ticks of the shared server.
            primed.forEach(PrimedTnt::discard);
        });
    }
}
