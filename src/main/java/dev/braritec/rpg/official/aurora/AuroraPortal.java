/*
 * Builds and watches a fixed portal in the lobby dimension while this server runs as the hub. tick
 * runs on every server tick and keeps static state. It resets that state when a different server
 * instance calls it. It retries building the frame every 100 ticks until it succeeds. After that
 * it tracks which players stand inside, so AuroraService.enter fires once per entry rather than on
 * every tick. occupants is a plain HashSet that is touched only from tick.
 */
package dev.braritec.rpg.official.aurora;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;

public final class AuroraPortal {
    /**
     * Anchor of the frame: the pillars stand at X ± 2 and the sign post at X - 4.
     */
    public static final int X = -12, Y = 64, Z = 32;
    /**
     * UUIDs of players already inside, so that staying inside does not call enter again.
     */
    private static final Set<UUID> occupants = new HashSet<>();
    private static final ResourceKey<Level> LOBBY = ResourceKey.create(Registries.DIMENSION,
            Identifier.parse("braritec_rpg:official_lobby"));
    /**
     * owner and prepared are reset together with occupants whenever tick sees a different server
     * instance.
     */
    private static MinecraftServer owner;
    private static boolean prepared;

    /**
     * Layout: pillars at x -14 and -10 for y 65 to 69, a lintel across y 70, a log post at (-16,
     * 65..66, 30), and a north-facing sign at (-16, 66, 29) on the post's north face. Insertion
     * order puts the post before the sign.
     */
    private static Map<BlockPos, BlockState> blocks() {
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (int dx : new int[]{-2, 2}) for (int y = 1; y <= 5; y++)
            out.put(new BlockPos(X + dx, Y + y, Z), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        for (int dx = -2; dx <= 2; dx++) out.put(new BlockPos(X + dx, Y + 6, Z),
                Blocks.AMETHYST_BLOCK.defaultBlockState());
        out.put(new BlockPos(X - 4, Y + 1, Z - 2), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        out.put(new BlockPos(X - 4, Y + 2, Z - 2), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        out.put(new BlockPos(X - 4, Y + 2, Z - 3), Blocks.SPRUCE_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, Direction.NORTH));
        return out;
    }

    /** Whether the player stands inside the lobby portal frame. */
    public static boolean inside(ServerPlayer player) {
        // With X = -12 and Z = 32, this accepts x from -12.9 to -10.1 (between the pillars), z
        // from 31.6 to 33.4 and y from 64.5 to 69.5.
        return player.level().dimension().equals(LOBBY)
                && Math.abs(player.getX() - (X + .5)) <= 1.4 && Math.abs(player.getZ() - (Z + .5)) <= .9
                && player.getY() >= Y + .5 && player.getY() <= Y + 5.5;
    }

    /**
     * Moves a lobby player to the fixed return spot, only if it is loaded, inside the
     * world border and free of collisions.
     */
    public static boolean parkReturn(ServerPlayer player) {
        if (!player.level().dimension().equals(LOBBY)) return false;
        double x = 0.5;
        double y = 65.0;
        double z = -18.5;
        // The player's bounding box is shifted to the fixed spot and checked for collisions there
        // before any move.
        BlockPos at = BlockPos.containing(x, y, z);
        ServerLevel level = player.level();
        if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)
                || !level.noCollision(player,
                player.getBoundingBox().move(x - player.getX(), y - player.getY(), z - player.getZ()))) return false;
        // The empty relative set makes the coordinates absolute, and yaw and pitch are set to 0.
        return player.teleportTo(level, x, y, z, Set.of(), 0, 0, false);
    }

    /**
     * Works in two passes. The first checks that every target chunk is loaded and every target
     * block is air or already the desired state, so one conflicting block aborts before anything
     * is placed. The second places only blocks that are still air. A false result makes tick retry
     * later.
     */
    public static boolean prepare(ServerLevel level) {
        if (!level.dimension().equals(LOBBY)) return false;
        Map<BlockPos, BlockState> desired = blocks();
        for (Map.Entry<BlockPos, BlockState> entry : desired.entrySet()) {
            if (!level.hasChunkAt(entry.getKey())) return false;
            BlockState old = level.getBlockState(entry.getKey());
            if (!old.isAir() && !old.equals(entry.getValue())) return false;
        }
        for (Map.Entry<BlockPos, BlockState> entry : desired.entrySet()) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            if (level.getBlockState(entry.getKey()).isAir())
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
        }
        BlockPos signPos = new BlockPos(X - 4, Y + 2, Z - 3);
        if (level.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            SignText old = sign.getText(SignTextSlot.FRONT);
            // Text is written only while the front's first line is empty, so a sign that already
            // has text keeps it.
            if (old.getMessages(false).get(0).getString().isEmpty()) {
                List<Component> lines = List.of(Component.literal("SURVIVAL AURORA"),
                        Component.literal("Tier 3 activo"), Component.literal("Mundo aparte"),
                        Component.literal("Cruza el portal"));
                // The same list serves as both the plain and the filtered messages, and the
                // glowing flag is true. The sign is then waxed so players cannot edit it.
                SignText text = new SignText(lines, lines, DyeColor.PURPLE, true);
                sign.setText(text, SignTextSlot.FRONT);
                sign.setText(text, SignTextSlot.BACK);
                sign.setWaxed(true);
                sign.setChanged();
            }
        }
        return true;
    }

    public static void tick(MinecraftServer server) {
        if (owner != server) { owner = server; prepared = false; occupants.clear(); }
        if (!AuroraService.hub()) return;
        ServerLevel level = server.getLevel(LOBBY); if (level == null) return;
        // Retries every 100 ticks until prepare succeeds. Once prepared is true, the frame is
        // never checked again while this server runs.
        if (!prepared && server.getTickCount() % 100 == 0) prepared = prepare(level);
        if (!prepared) return;
        long tick = server.getTickCount();
        // Players who went offline or stepped out are dropped first, so a later re-entry triggers
        // enter again.
        occupants.removeIf(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            return player == null || !inside(player);
        });
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (inside(player) && occupants.add(player.getUUID())) AuroraService.enter(player);
        // Every 20 ticks, four enchant particles appear at (-11.5, 66.5, 32.5) with spreads 0.7,
        // 1.0 and 0.1 and speed 0.15.
        if (tick % 20L == 0) level.sendParticles(ParticleTypes.ENCHANT,
                X + .5, Y + 2.5, Z + .5, 4, .7, 1.0, .1, .15);
    }

    private AuroraPortal() {}
}
