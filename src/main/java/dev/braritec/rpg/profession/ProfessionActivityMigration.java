/*
 * Brings a stored profession activity tag up to the current layout. The tag carries its layout in
 * "schema"; a tag at the current schema is returned as the same instance, which tells
 * ProfessionWork.activity not to write it back. Older tags are copied and normalised: the running
 * totals in work_units and job_objective_units become longs within the 0 to 1,000,000,000 range
 * that ProfessionJobs and ProfessionEvidence keep, entries that are not numbers are dropped, and the
 * schema is stamped.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ProfessionActivityMigration {
    private static final int CURRENT_SCHEMA = 2;
    private static final long TOTAL_LIMIT = 1_000_000_000L;

    private ProfessionActivityMigration() {}

    public static CompoundTag apply(CompoundTag activity) {
        if (activity == null) {
            CompoundTag fresh = new CompoundTag();
            fresh.putInt("schema", CURRENT_SCHEMA);
            return fresh;
        }
        if (activity.getIntOr("schema", 0) >= CURRENT_SCHEMA) return activity;
        CompoundTag migrated = activity.copy();
        totals(migrated, "work_units");
        totals(migrated, "job_objective_units");
        migrated.putInt("schema", CURRENT_SCHEMA);
        return migrated;
    }

    /**
     * Rewrites one per-profession total map. Earlier layouts could hold ints, or negative or
     * oversized values from before the clamps existed.
     */
    private static void totals(CompoundTag tag, String name) {
        if (!tag.contains(name)) return;
        CompoundTag source = tag.getCompoundOrEmpty(name);
        CompoundTag result = new CompoundTag();
        for (String id : new ArrayList<>(source.keySet())) {
            Tag value = source.get(id);
            if (value != null) value.asNumber().ifPresent(number ->
                    result.putLong(id, Math.clamp(number.longValue(), 0L, TOTAL_LIMIT)));
        }
        tag.put(name, result);
    }
}
