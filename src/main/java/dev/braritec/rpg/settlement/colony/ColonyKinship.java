/*
 * Keeps a lineage-keyed record of villager names and parent lists in ColonyState. It answers
 * whether two villagers are too closely related, using parents saved by earlier record calls.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.npc.villager.Villager;

/** Tracks villager lineages and checks kinship between villagers. */
public final class ColonyKinship {
    private ColonyKinship() {}

    /** Records a villager's name and parents for later ancestry lookups. */
    public static void record(Villager v) {
        if (v.level().isClientSide()) return;
        ColonyState s = ColonyState.get(v.level().getServer());
        CivicIdentity id = CivicRuntime.identity(v);
        String key = CivicRuntime.lineage(v).toString();
        // Each map stops growing at 32768 entries, and at that cap even existing entries are no
        // longer updated. Writes happen only on change, so repeat calls do not mark the state
        // dirty.
        if (s.names.size() < 32768 && !Objects.equals(s.names.get(key), id.fullName())) {
            s.names.put(key, id.fullName());
            s.setDirty();
        }
        if (!id.parents().isEmpty() && s.parents.size() < 32768
                && !Objects.equals(s.parents.get(key), id.parents())) {
            s.parents.put(key, id.parents());
            s.setDirty();
        }
    }

    /**
     * Walks up to three parent layers breadth first. If the key's parents are P and Q and P's
     * parent is G, the result is P, Q and G. result.add stops any name from being expanded twice.
     */
    private static Set<String> ancestors(ColonyState s, String key) {
        HashSet<String> result = new HashSet<>();
        Set<String> frontier = Set.of(key);
        for (int depth = 0; depth < 3; depth++) {
            HashSet<String> next = new HashSet<>();
            for (String node : frontier) {
                for (String parent : s.parents.getOrDefault(node, List.of()))
                    if (result.add(parent)) next.add(parent);
            }
            frontier = next;
        }
        return result;
    }

    /** True when the villagers differ, neither is the other's ancestor, and they share no ancestor within three generations. */
    public static boolean unrelated(Villager a, Villager b) {
        // Recording both first makes their current parents visible to the ancestor walk.
        record(a);
        record(b);
        ColonyState s = ColonyState.get(a.level().getServer());
        String x = CivicRuntime.lineage(a).toString();
        String y = CivicRuntime.lineage(b).toString();
        Set<String> first = ancestors(s, x);
        Set<String> second = ancestors(s, y);
        return !x.equals(y) && !first.contains(y) && !second.contains(x)
                && Collections.disjoint(first, second);
    }
}
