/*
 * Per-mob wildlife state reached through Carrier; activity, paired with its until game time, says
 * what the mob is doing, and doing treats an expired activity as not running.
 */
package dev.braritec.rpg.industry.wildlife;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/** Mutable per-mob wildlife state: the current activity and flight bookkeeping. */
public final class WildlifeData {
    public boolean installed;
    public String activity = "free";
    public long until;
    public long nextFlight; public long nextTrace; public BlockPos lastTrace; public BlockPos flightTarget;

    public interface Carrier { WildlifeData forest$wildlife(); }


    /**
     * The cast is unconditional, so a mob without Carrier throws ClassCastException.
     */
    public static WildlifeData of(Mob m) {
        return ((Carrier) m).forest$wildlife();
    }

    public boolean doing(Mob m, String name) { return activity.equals(name) && m.level().getGameTime() < until; }
}
