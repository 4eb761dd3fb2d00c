/*
 * Places one portal per season mode in the lobby dimension, centred at the mode's portalX and z =
 * 20. build rebuilds every portal and then refreshes the lobby entry notices with the current
 * season deadline. particles decorates each opening, and inside hands the hit test for a player to
 * OfficialLobbyLayout. build and particles both do nothing when the lobby level is not loaded.
 */
package dev.braritec.rpg.industry.season;

import dev.braritec.rpg.classarena.LobbyEntryNotices;
import dev.braritec.rpg.official.OfficialLobbyLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** One portal per season mode in the official lobby. */
public final class SeasonLobby {
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_lobby"));

    private SeasonLobby() {
    }

    public static boolean inside(ServerPlayer player, SeasonMode mode) {
        return OfficialLobbyLayout.insidePortalAt(player.getX(), player.getY(), player.getZ(), mode.portalX, 20);
    }

    public static void particles(MinecraftServer server) {
        ServerLevel level = server.getLevel(LEVEL);
        // Particles are only sent while someone is in the lobby, so an empty lobby costs nothing.
        if (level == null || level.players().isEmpty()) return;
        for (SeasonMode mode : SeasonMode.values()) {
            for (int y = 66; y <= 69; y++) {
                // UHC uses soul fire flames and other modes use portal particles: three particles
                // per row on rows y 66–69, with a small spread around the opening.
                level.sendParticles(mode == SeasonMode.UHC ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.PORTAL,
                        mode.portalX + .5, y + .2, 20.5, 3, 1.0, .2, .15, .015);
            }
        }
    }

    public static void build(MinecraftServer server) {
        ServerLevel level = server.getLevel(LEVEL);
        if (level == null) return;
        for (SeasonMode mode : SeasonMode.values()) {
            int x = mode.portalX;
            int z = 20;
            Block frame = mode == SeasonMode.UHC ? Blocks.CRYING_OBSIDIAN : Blocks.POLISHED_BLACKSTONE_BRICKS;
            // Clearing the box x±3, y 65–71, z 19–21 first means a rebuild overwrites whatever
            // stood there. UPDATE_ALL updates neighbours and clients.
            for (BlockPos p : BlockPos.betweenClosed(x - 3, 65, z - 1, x + 3, 71, z + 1)) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Floor at y 64 runs from z 12 to z 22 across the portal's width.
            for (BlockPos p : BlockPos.betweenClosed(x - 3, 64, 12, x + 3, 64, z + 2)) level.setBlock(p, Blocks.DEEPSLATE_TILES.defaultBlockState(), Block.UPDATE_ALL);
            // Pillars at x±2 for y 65–69 and the lintel at y 70 leave an opening 3 blocks wide and
            // 5 tall.
            for (int side : new int[]{-2, 2}) for (int y = 65; y <= 69; y++) level.setBlock(new BlockPos(x + side, y, z), frame.defaultBlockState(), Block.UPDATE_ALL);
            for (int lateral = -2; lateral <= 2; lateral++) level.setBlock(new BlockPos(x + lateral, 70, z), frame.defaultBlockState(), Block.UPDATE_ALL);
            for (int side : new int[]{-3, 3}) {
                level.setBlock(new BlockPos(x + side, 65, z), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(new BlockPos(x + side, 66, z), Blocks.SOUL_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Notices are refreshed after every portal is placed, using the live season deadline.
        LobbyEntryNotices.refresh(level, SeasonWorlds.deadline(), System.currentTimeMillis());
    }
}
