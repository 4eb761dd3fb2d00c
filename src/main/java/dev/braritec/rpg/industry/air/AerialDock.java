/*
 * Decides whether a dock structure around a lodestone is usable and whether a player may use the
 * area around it. missing runs its checks in a fixed order and returns a key for the first one
 * that fails: the area must be loaded, the center must be a lodestone, there must be a clear
 * platform, then a fence and a lantern. permitted uses the same loaded check with the same
 * extents, then asks PetService for access to every block in a wider box.
 */
package dev.braritec.rpg.industry.air;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.voyage.VoyageEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks the dock structure around a lodestone marker and the player's access to it.
 */
public final class AerialDock {
    private AerialDock() {
    }

    /**
     * Returns the key of the first missing structure part, or "ready" when the dock is complete.
     */
    public static String missing(ServerLevel level, BlockPos center) {
        // Runs before any block is read, so an unloaded area reports "loaded" rather than a
        // structure failure.
        if (!VoyageEnvironment.loaded(level, center, 4, 0, 6)) {
            return "loaded";
        }
        if (!level.getBlockState(center).is(Blocks.LODESTONE)) {
            return "marker";
        }
        // The box spans x and z from -2 to 2 and y from 0 to 6. The 25 floor blocks, including the
        // lodestone itself, must render as solid. The 150 blocks above them must be air.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, 0, -2), center.offset(2, 6, 2))) {
            boolean floor = pos.getY() == center.getY();
            if (floor ? !level.getBlockState(pos).isSolidRender() : !level.getBlockState(pos).isAir()) {
                return "platform";
            }
        }
        boolean fence = false;
        boolean light = false;
        // This scans a 9x9 ring at heights 1 and 2 with no early exit. Because the inner 5x5
        // column already had to be air, any fence or lantern found here sits outside the platform.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, 1, -4), center.offset(4, 2, 4))) {
            BlockState state = level.getBlockState(pos);
            fence |= state.is(BlockTags.FENCES);
            light |= state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN);
        }
        // A missing fence is reported before a missing light.
        return !fence ? "fence" : !light ? "light" : "ready";
    }

    /**
     * Checks that the player may access every block in the area around the dock.
     */
    public static boolean permitted(ServerPlayer player, BlockPos center) {
        if (!VoyageEnvironment.loaded(player.level(), center, 4, 0, 6)) {
            return false;
        }
        // The box is 9x9x7, which is 567 positions. A single denied block makes the whole check
        // false.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, 0, -4), center.offset(4, 6, 4))) {
            if (!PetService.access(player, pos)) {
                return false;
            }
        }
        return true;
    }
}
