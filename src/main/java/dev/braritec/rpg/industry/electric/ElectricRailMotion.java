/*
 * A rail counts as powered only when ordered, and when enforcement is on, only if the electric
 * service can supply the configured rail power at that position.
 */
package dev.braritec.rpg.industry.electric;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ElectricRailMotion {
    public static boolean powered(ServerLevel level, BlockPos rail, boolean order) {
        return order && (!ElectricService.enforced(level)
                || ElectricService.supplied(level, rail, ElectricService.config().railPower()));
    }
    private ElectricRailMotion() {}
}
