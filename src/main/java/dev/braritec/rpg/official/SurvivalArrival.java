/*
 * Queues lobby players who are waiting for a random overworld starting point. Each tick call tests
 * a single random column for the oldest waiting player. A failed try sends that player to the back
 * of the queue with its attempt count raised, so waiting players take turns.
 */
package dev.braritec.rpg.official;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class SurvivalArrival {
    /**
     * Maps each player's UUID to the number of attempts already made. Insertion order makes it a
     * FIFO queue.
     */
    private static final Map<UUID, Integer> PENDING = new LinkedHashMap<>();

    private SurvivalArrival() {}

    static void request(ServerPlayer p) {
        // putIfAbsent means a repeated request neither resets the count nor repeats the message.
        if (PENDING.putIfAbsent(p.getUUID(), 0) == null)
            p.sendSystemMessage(Component.literal("Buscando un lugar seguro para empezar el survival…"));
    }

    static void cancel(UUID id) { PENDING.remove(id); }
    static void clear() { PENDING.clear(); }

    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        var first = PENDING.keySet().iterator().next();
        // The entry is removed before the attempt, and only a failed try puts it back.
        int attempts = PENDING.remove(first);
        ServerPlayer p = server.getPlayerList().getPlayer(first);
        // A player who went offline or left the lobby is dropped without being queued again.
        if (p == null || !OfficialLobbyService.isLobbyPlayer(p)) return;
        ServerLevel world = server.getLevel(Level.OVERWORLD);
        // Both bounds are inclusive, −5000 to 5000. The probe's y=64 serves only the world border
        // check.
        int x = ThreadLocalRandom.current().nextInt(-5000, 5001), z = ThreadLocalRandom.current().nextInt(-5000, 5001);
        BlockPos probe = new BlockPos(x, 64, z);
        if (world != null && world.getWorldBorder().isWithinBounds(probe)) {
            // Loading the chunk first makes the heightmap read valid for an ungenerated area.
            world.getChunkAt(probe);
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z); BlockState floor = world.getBlockState(feet.below());
            // The spot must sit inside the build limits with margin. It needs a full solid floor
            // with no fluid, leaves or listed hazard blocks, two air blocks for the player, and no
            // player within 128 blocks.
            boolean safe = y > world.getMinY() + 1 && y < world.getMaxY() - 2
                && floor.isCollisionShapeFullBlock(world, feet.below()) && floor.getFluidState().isEmpty()
                && !floor.is(BlockTags.LEAVES) && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CACTUS)
                && !floor.is(Blocks.POWDER_SNOW) && !floor.is(Blocks.CAMPFIRE)
                && world.getBlockState(feet).isAir() && world.getBlockState(feet.above()).isAir()
                && world.getNearestPlayer(x + 0.5, y, z + 0.5, 128, false) == null;
            if (safe && OfficialLobbyService.finishFirstArrival(p, world, feet)) return;
        }
        // Counts 0 through 95 each get one try, so a player gets 96 tries before the message and
        // is then dropped from the queue.
        if (attempts < 95) PENDING.put(first, attempts + 1);
        else p.sendSystemMessage(Component.literal("No encontré suelo seguro. Vuelve a cruzar el portal para intentarlo de nuevo."));
    }
}
