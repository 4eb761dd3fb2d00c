/*
 * The anchor lookup WayplateService asks before any travel: for a player and a plate position it
 * returns the protected area the plate belongs to, or null when no beacon claim covers it.
 * FabricWayplateContent installs the real lookup over beacon claims. An Anchor carries the claim
 * identity (both plates of a pair must share it), the beacon that powers travel, the inclusive
 * block bounds of the area on x and z, and whether this player may use the plates there.
 */
package dev.braritec.rpg.wayplate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface WayplateAccess {
    Anchor at(ServerPlayer player, BlockPos pos);

    /**
     * Bounds are inclusive on both ends and cover every height, so a claim from x 92 to 107 holds
     * x 107 but not x 108.
     */
    record Anchor(String identity, BlockPos beacon, int minX, int maxX, int minZ, int maxZ, boolean authorized) {
        public boolean contains(BlockPos pos) { return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ; }
    }
}
