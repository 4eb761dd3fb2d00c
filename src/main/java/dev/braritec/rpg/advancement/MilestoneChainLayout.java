/*
 * Lines up ranked journey advancements so each ladder sits on one column. Ids of displayed nodes
 * of the form journey/<a>/<b>_<n> are grouped by everything before the final number and sorted by
 * that number. A group of two or more is moved only when each rank's parent is exactly the node of
 * the rank before it. Every node in such a group gets the x of its highest rank and keeps its own
 * y. Groups with a break in the chain, or a non-finite lane, stay untouched.
 */
package dev.braritec.rpg.advancement;

import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.advancements.AdvancementNode;

/** Keeps each milestone ladder on one vertical lane without inventing extra graph connections. */
public final class MilestoneChainLayout {
    /**
     * Group 1 is the ladder key and group 2 the rank, e.g. "braritec_rpg:journey/combat/mmr_500"
     * gives key ".../combat/mmr" and rank 500. At most nine digits keeps Integer.parseInt from
     * overflowing.
     */
    private static final Pattern RANKED = Pattern.compile("(braritec_rpg:journey/[^/]+/[^/]+)_([0-9]{1,9})");

    public static void align(List<AdvancementNode> nodes) {
        TreeMap<String, TreeMap<Integer, AdvancementNode>> groups = new TreeMap<>();
        for (AdvancementNode node : nodes) {
            if (node.advancement().display().isEmpty()) {
                continue;
            }
            Matcher match = RANKED.matcher(node.holder().id().toString());
            if (!match.matches()) {
                continue;
            }
            groups.computeIfAbsent(match.group(1), _key -> new TreeMap<>())
                    .put(Integer.parseInt(match.group(2)), node);
        }
        for (TreeMap<Integer, AdvancementNode> group : groups.values()) {
            if (group.size() < 2) {
                continue;
            }
            AdvancementNode previous = null;
            boolean chain = true;
            for (AdvancementNode node : group.values()) {
                // Parents are compared by identity against the node of the next lower rank, so any
                // skipped or reparented rank cancels the whole group.
                if (previous != null && node.parent() != previous) {
                    chain = false;
                    break;
                }
                previous = node;
            }
            if (!chain) {
                continue;
            }
            float lane = group.lastEntry().getValue().x();
            if (!Float.isFinite(lane)) {
                continue;
            }
            for (AdvancementNode node : group.values()) {
                node.setLocation(lane, node.y());
            }
        }
    }

    private MilestoneChainLayout() {
    }
}
