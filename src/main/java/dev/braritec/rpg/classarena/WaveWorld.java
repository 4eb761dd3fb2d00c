/*
 * Lays out the arena dimension as a row of slots spaced 96 blocks apart along x, centred on z = 0.
 * A slot is used through a fixed 37-block-wide walled room rebuilt by reset, with player starting
 * points and a ring of enemy spawn points inside it. inside and bounds give the areas that count
 * as being in a slot and that get cleared of non-player entities.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.official.OfficialLobbyBuilder;
import dev.braritec.rpg.official.OfficialLobbyLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaveWorld {
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_waves"));
    public static final String VERSION = "waves-1";
    private WaveWorld() {}
    public static boolean managed(Level level) { return level != null && LEVEL.equals(level.dimension()); }
    public static int center(int slot) { return slot * 96; }
    /**
     * Tests a 35-block square around the slot centre, from the floor surface at y 64 up to y 76.
     */
    public static boolean inside(Entity e, int slot) { return managed(e.level()) && Math.abs(e.getX() - center(slot) - .5) < 18 && Math.abs(e.getZ() - .5) < 18 && e.getY() >= 64 && e.getY() < 77; }
    public static AABB bounds(int slot) { return new AABB(center(slot) - 24, 55, -24, center(slot) + 25, 90, 25); }
    public static void clear(ServerLevel level, int slot) { for (Entity e : level.getEntities((Entity) null, bounds(slot), v -> !(v instanceof ServerPlayer))) e.discard(); }
    public static void reset(ServerLevel level, int slot) {
        clear(level, slot);
        int cx = center(slot);
        // Later checks override earlier ones, so glowstone replaces floor tiles, lanterns top the
        // pillars and the y 78 ceiling of tinted glass covers the walls too.
        for (BlockPos p : BlockPos.betweenClosed(cx - 18, 63, -18, cx + 18, 78, 18)) {
            int x = p.getX() - cx, z = p.getZ(), y = p.getY(); Block b = Blocks.AIR;
            // Negative coordinates still work with the bit mask, for example x = -1 and z = -3
            // give -4 & 3 = 0, a cracked tile.
            if (y <= 64) b = y == 64 && ((x + z) & 3) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS;
            else if (Math.abs(x) == 18 || Math.abs(z) == 18) b = y <= 70 ? Blocks.STONE_BRICKS : Blocks.IRON_BARS;
            else if (Math.abs(x) == 6 && Math.abs(z) == 6 && y <= 67) b = Blocks.CHISELED_STONE_BRICKS;
            if (y == 64 && x % 8 == 0 && z % 8 == 0) b = Blocks.GLOWSTONE; if (y == 68 && Math.abs(x) == 6 && Math.abs(z) == 6) b = Blocks.LANTERN; if (y == 78) b = Blocks.TINTED_GLASS;
            // Only blocks that differ are written, with UPDATE_CLIENTS so clients are updated without
            // neighbour updates.
            if (!level.getBlockState(p).is(b)) level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Index 0 starts 2.5 blocks west of the centre and each further index is 2 blocks east, so
     * index 3 is at centre + 3.5.
     */
    public static Vec3 start(int slot, int index) { return new Vec3(center(slot) - 2.5 + index * 2, 65, 0.5); }
    /**
     * Spreads total spawns evenly on a radius-13 circle, so with 8 spawns index 2 lands at centre
     * + 0.5 on x and 13.5 on z.
     */
    public static Vec3 spawn(int slot, int index, int total) { double angle = Math.PI * 2 * index / total; return new Vec3(center(slot) + .5 + 13 * Math.cos(angle), 65, .5 + 13 * Math.sin(angle)); }
    public static void pedestal(ServerLevel lobby) { OfficialLobbyBuilder.pedestal(lobby, OfficialLobbyLayout.WAVES, Blocks.TARGET); }
}
