/*
 * Builds a portal arch in the season lobby and opens the intrigue menu for players who walk into
 * it or click near it. tick rebuilds the arch once per server instance. Every 10 ticks it then
 * checks who stands in the portal against the previous check, so the menu opens only on entry.
 * Nothing runs unless the lobby level exists and the system property
 * braritec.official.lobby.enabled is true.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.industry.season.SeasonLobby;
import dev.braritec.rpg.official.OfficialLobbyLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Portal in the official lobby that opens the intrigue menu. */
public final class IntrigueLobby {
    /**
     * Server the arch was last built for; a new instance triggers a rebuild and clears INSIDE.
     */
    private static MinecraftServer installed;
    private static final Set<UUID> INSIDE = new HashSet<>();

    public static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(SeasonLobby.LEVEL);
        if (level == null || !Boolean.getBoolean("braritec.official.lobby.enabled")) return;
        if (installed != server) {
            installed = server;
            INSIDE.clear();
            // Clears x 23–29, y 65–71, z 19–21, then lays the floor, pillars at x 24 and 28, an
            // amethyst lintel at y 70 and lanterns at x 23 and 29. The portal test below is
            // centred on x 26, z 20.
            for (BlockPos p : BlockPos.betweenClosed(23, 65, 19, 29, 71, 21)) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (BlockPos p : BlockPos.betweenClosed(23, 64, 15, 29, 64, 23))
                level.setBlock(p, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            for (int x : new int[]{24, 28}) for (int y = 65; y <= 69; y++)
                level.setBlock(new BlockPos(x, y, 20), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            for (int x = 24; x <= 28; x++) level.setBlock(new BlockPos(x, 70, 20), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            for (int x : new int[]{23, 29}) {
                level.setBlock(new BlockPos(x, 65, 20), Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(new BlockPos(x, 66, 20), Blocks.SOUL_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (server.getTickCount() % 10 != 0) return;
        Set<UUID> current = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            if (OfficialLobbyLayout.insidePortalAt(p.getX(), p.getY(), p.getZ(), 26, 20)) {
                current.add(p.getUUID());
                // Open the menu only on entering the portal, and not while another activity holds the player.
                if (!INSIDE.contains(p.getUUID()) && !ClassArena.activityLocked(p)) IntrigueGame.menu(p);
            }
        }
        // Afterwards INSIDE equals current, so a player who left is forgotten and triggers the
        // menu again on the next entry.
        INSIDE.retainAll(current);
        INSIDE.addAll(current);
        if (!level.players().isEmpty())
            level.sendParticles(ParticleTypes.ENCHANT, 26.5, 67, 20.5, 12, 1, 1.5, .1, .1);
    }

    public static boolean click(ServerPlayer player, BlockPos pos) {
        // Handles the click only for lobby players within squared distance 15 of (26, 67, 20).
        if (!ClassArena.lobby(player) || pos.distSqr(new BlockPos(26, 67, 20)) > 15) return false;
        IntrigueGame.menu(player);
        return true;
    }

    private IntrigueLobby() {}
}
