/*
 * Caps the experience one action can earn inside a rolling time window. Each action key keeps, in
 * the activity tag under "action_windows", the start of its current window, how many units it has
 * counted there and how much experience it has granted. Units inside a window earn the scaled
 * award of ProfessionMasteryRules (full value up to 16 repeats, then half, a quarter and nothing
 * past 80), and the sum is cut so the window never grants more than the configured action cap.
 * The tag is changed in place; callers pass their working copy and store it themselves.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;

public final class ProfessionActivityLimiter {
    /**
     * Keys kept at once; expired windows are pruned first, and a new key past this size earns
     * nothing so the tag cannot grow without bound.
     */
    private static final int MAX_KEYS = 512;

    private ProfessionActivityLimiter() {}

    /**
     * Returns the experience granted for units repetitions of an action proposed at proposedXp
     * each. The key is the action with the profession's serialized name as prefix, added when the
     * caller passed it without one, so "mining:extract:stone" and "extract:stone" for MINING share
     * a window. A clock that went back before the window start opens a new window.
     */
    public static int award(CompoundTag activity, Profession profession, String actionKey, int proposedXp, int units,
            long nowMillis, int actionCap, long windowMillis) {
        if (activity == null || profession == null || actionKey == null || proposedXp <= 0 || units <= 0 || actionCap <= 0) {
            return 0;
        }
        String prefix = profession.getSerializedName() + ":";
        String key = actionKey.startsWith(prefix) ? actionKey : prefix + actionKey;
        CompoundTag windows = activity.getCompoundOrEmpty("action_windows");
        // Windows that have run out are dropped, whatever their action, before the size check.
        for (String stale : new ArrayList<>(windows.keySet())) {
            long start = windows.getCompoundOrEmpty(stale).getLongOr("start", 0L);
            if (nowMillis < start || nowMillis - start >= windowMillis) windows.remove(stale);
        }
        if (!windows.contains(key) && windows.size() >= MAX_KEYS) {
            activity.put("action_windows", windows);
            return 0;
        }
        CompoundTag entry = windows.getCompoundOrEmpty(key);
        long start = entry.contains("start") ? entry.getLongOr("start", nowMillis) : nowMillis;
        int count = Math.max(0, entry.getIntOr("count", 0));
        int granted = Math.clamp(entry.getIntOr("xp", 0), 0, actionCap);
        // Past 80 counted units every further unit is worth nothing, so the loop stops there
        // instead of walking thousands of units.
        long earned = 0;
        int counted = 0;
        while (counted < units && count <= 80) {
            count++;
            counted++;
            earned += ProfessionMasteryRules.scaledAward(proposedXp, count);
        }
        count = (int) Math.min(Integer.MAX_VALUE, (long) count + (units - counted));
        int result = (int) Math.min(earned, actionCap - granted);
        entry.putLong("start", start);
        entry.putInt("count", count);
        entry.putInt("xp", granted + result);
        windows.put(key, entry);
        activity.put("action_windows", windows);
        return result;
    }
}
