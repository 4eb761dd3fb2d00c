/*
 * Holds per-fish reef state (keeper, home, night shelter and current activity) on an object
 * reached by casting the fish to Carrier, and persists it under a "forest_reef" child. A fish
 * without both a keeper and a home writes nothing. On load, home depends on keeper and shelter
 * depends on home. Activity is never saved and always restarts as "free".
 */
package dev.braritec.rpg.industry.reef;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ReefFishData {
    public interface Carrier { ReefFishData forest$reef(); }

    /**
     * Throws ClassCastException when the object does not implement Carrier.
     */
    public static ReefFishData of(Object fish) { return ((Carrier) fish).forest$reef(); }

    public UUID keeper;
    public GlobalPos home;
    public BlockPos shelter;
    public String activity = "free";

    public void save(ValueOutput out) {
        if (keeper == null || home == null) return;
        ValueOutput reefData = out.child("forest_reef");
        reefData.store("keeper", UUIDUtil.CODEC, keeper);
        reefData.store("home", GlobalPos.CODEC, home);
        if (shelter != null) reefData.putLong("shelter", shelter.asLong());
    }

    public void load(ValueInput in) {
        ValueInput reefData = in.childOrEmpty("forest_reef");
        keeper = reefData.read("keeper", UUIDUtil.CODEC).orElse(null);
        home = keeper == null ? null : reefData.read("home", GlobalPos.CODEC).orElse(null);
        // Long.MIN_VALUE serves as the absence marker; only when another value is present does the
        // second read take it.
        shelter = home != null && reefData.getLongOr("shelter", Long.MIN_VALUE) != Long.MIN_VALUE
                ? BlockPos.of(reefData.getLongOr("shelter", 0L)) : null;
        activity = "free";
    }

    public void clear() { keeper = null; home = null; shelter = null; activity = "free"; }
}
