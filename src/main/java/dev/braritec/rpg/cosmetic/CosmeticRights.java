/*
 * Holds one player's granted cosmetic ids and the subset currently shown, as an immutable value
 * whose operations return a new instance, or the same one when nothing changes.
 */
package dev.braritec.rpg.cosmetic;

import java.util.HashSet;
import java.util.Set;

/** Cosmetic ownership and visibility for one player. */
public record CosmeticRights(Set<String> granted, Set<String> visible) {
    public static final int MAX_RIGHTS = 16;
    public static final CosmeticRights EMPTY = new CosmeticRights(Set.of(), Set.of());
    /**
     * Both sets are copied into immutable sets, capped at MAX_RIGHTS and required to satisfy
     * visible ⊆ granted. Only granted ids are format-checked, which covers visible through the
     * subset rule.
     */
    public CosmeticRights {
        granted = Set.copyOf(granted); visible = Set.copyOf(visible);
        if (granted.size() > MAX_RIGHTS || visible.size() > MAX_RIGHTS || !granted.containsAll(visible)) throw new IllegalArgumentException("Invalid cosmetic rights");
        granted.forEach(CosmeticRights::requireId);
    }
    /**
     * Accepts 1 to 48 characters: a lowercase letter followed by lowercase letters, digits or
     * underscores.
     */
    public static void requireId(String id) { if (id == null || !id.matches("[a-z][a-z0-9_]{0,47}")) throw new IllegalArgumentException("Invalid cosmetic id"); }
    /**
     * A 17th distinct grant passes this method but throws from the constructor's size check.
     */
    public CosmeticRights grant(String id) {
        requireId(id); if (granted.contains(id)) return this;
        Set<String> copy = new HashSet<>(granted); copy.add(id); return new CosmeticRights(copy, visible);
    }
    /**
     * Removing the id from visible as well keeps the subset rule; otherwise the constructor would
     * throw.
     */
    public CosmeticRights revoke(String id) {
        requireId(id); if (!granted.contains(id)) return this;
        Set<String> grants = new HashSet<>(granted), shown = new HashSet<>(visible); grants.remove(id); shown.remove(id);
        return new CosmeticRights(grants, shown);
    }
    public CosmeticRights show(String id, boolean show) {
        requireId(id); if (!granted.contains(id)) throw new IllegalStateException("Cosmetic not granted"); if (visible.contains(id) == show) return this;
        Set<String> shown = new HashSet<>(visible); if (show) shown.add(id); else shown.remove(id); return new CosmeticRights(granted, shown);
    }
}
