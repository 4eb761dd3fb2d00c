/*
 * Lays out a row of identical arena slots in one dedicated dimension and rebuilds a slot in place.
 * Slot n is centred at x = n × SPACING and z = 0, so slots with a 24-block radius never overlap.
 * reset clears non-player entities, repaints the floor, walls, pillars, water and steps, and lays
 * a bedrock base; inside tests whether a player stands within a slot's volume.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ArenaWorld {

    /**
     * The single dimension every slot lives in; managed compares a level against it.
     */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("braritec_rpg:official_class_arena")
    );
    public static final String VERSION = "class-arena-1";
    public static final int Y = 64;
    public static final int SPACING = 128;
    public static final int RADIUS = 24;

    private ArenaWorld() {
    }

    public static boolean managed(Level level) {
        return level != null && level.dimension().equals(LEVEL);
    }

    /**
     * Slot 2 gives x = 256; z is always 0, which is why inside checks the raw z.
     */
    public static int center(int slot) {
        return slot * SPACING;
    }

    /**
     * Bounds are strict: a player exactly 24 blocks from the centre counts as outside, and height
     * must run from Y up to but not including 160.
     */
    public static boolean inside(ServerPlayer player, int slot) {
        return managed(player.level())
                && Math.abs(player.getX() - center(slot)) < RADIUS
                && Math.abs(player.getZ()) < RADIUS && player.getY() >= Y && player.getY() < 160;
    }

    public static void reset(ServerLevel level, int slot) {
        int c = center(slot);
        // The entity sweep reaches 30 blocks out and up to 164, wider than the 24-block build
        // area, so entities just past the glass are discarded too; players are skipped.
        for (Entity e : level.getEntities((Entity) null, new AABB(c - 30, Y - 2, -30, c + 30, 164, 30), entity -> !(entity instanceof ServerPlayer))) {
            e.discard();
        }

        // Rebuilds eight layers from Y to Y+7: the floor at Y is a smooth-stone cross on the
        // centre lines over polished deepslate, and above it only the outermost ring is tinted
        // glass, everything else air.
        for (BlockPos pos : BlockPos.betweenClosed(c - RADIUS, Y, -RADIUS, c + RADIUS, Y + 7, RADIUS)) {
            int x = pos.getX() - c, z = pos.getZ(), y = pos.getY();
            Block block = y == Y
                    ? (x == 0 || z == 0 ? Blocks.SMOOTH_STONE : Blocks.POLISHED_DEEPSLATE)
                    : (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS ? Blocks.TINTED_GLASS : Blocks.AIR);
            // Pilares
            if (Math.abs(x) >= 8 && Math.abs(x) <= 10 && Math.abs(z) >= 7 && Math.abs(z) <= 9 && y <= Y + 3) {
                block = Blocks.STONE_BRICKS;
            }
            // Agua
            if (Math.abs(x) <= 3 && Math.abs(z) >= 14 && Math.abs(z) <= 19 && y == Y) {
                block = Blocks.WATER;
            }
            // Escalón
            if (Math.abs(x) >= 15 && Math.abs(x) <= 20 && Math.abs(z) <= 2 && y <= Y + ((Math.abs(x) - 14) / 2)) {
                block = Blocks.STONE_BRICKS;
            }

            BlockState state = block.defaultBlockState();
            // Writing only changed states keeps repeated resets cheap; UPDATE_CLIENTS sends the change to
            // clients without neighbour updates.
            if (!level.getBlockState(pos).equals(state)) {
                level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            }
        }
        // A bedrock layer one block below the floor closes the bottom of every slot.
        for (BlockPos pos : BlockPos.betweenClosed(c - RADIUS, Y - 1, -RADIUS, c + RADIUS, Y - 1, RADIUS)) {
            if (!level.getBlockState(pos).is(Blocks.BEDROCK))
                level.setBlock(pos, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static void pedestal(ServerLevel lobby) {
        OfficialLobbyBuilder.pedestal(lobby, OfficialLobbyLayout.CLASSES, Blocks.ANVIL);
    }
}
