/*
 * Checks food freshness at a chunk's unload (Fabric's CHUNK_UNLOAD, heard by FabricFreshness): a barrel holding a
 * fresh meal, tracked by the freshness runtime, is left behind as the player walks off; its chunk unloads with it
 * and the runtime lets go of it; walking back reads the chunk back, and the barrel holds the meal, still marked.
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import org.junit.jupiter.api.Test;

class FreshnessChunkUnloadJobTest {
    /** Whether the freshness runtime tracks a barrel at that position (its own state, read only). */
    private static boolean tracked(ServerLevel level, BlockPos pos) {
        try {
            var queues = FreshnessRuntime.class.getDeclaredField("QUEUES");
            queues.setAccessible(true);
            Object queue = ((Map<?, ?>) queues.get(null)).get(level);
            if (queue == null) return false;
            var entries = queue.getClass().getDeclaredField("entries");
            entries.setAccessible(true);
            return ((Map<?, ?>) entries.get(queue)).containsKey(pos);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    void aBarrelLeftBehindUnloadsWithItsChunkAndComesBackWithItsMeal() {
        IndustryAdmission.at(2630, 2630, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var server = TestServer.host().server();
            BlockPos pos = new BlockPos(2631, 70, 2630);
            try {
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                level.setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                ItemStack meal = Freshness.prepared(server, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "berry_porridge"))));
                ((BarrelBlockEntity) level.getBlockEntity(pos)).setItem(0, meal);
                FreshnessRuntime.inspect(player, pos);
                TestServer.run("tick 1");
                assertTrue(tracked(level, pos));
                TestServer.run("move 2630 70 4630");
                TestServer.run("tick 1");
                assertFalse(tracked(level, pos));
                assertNull(level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false));
                TestServer.run("move 2630 70 2630");
                TestServer.run("tick 1");
                assertTrue(level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel && Freshness.marked(barrel.getItem(0)));
            } finally {
                if (level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel) barrel.clearContent();
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
