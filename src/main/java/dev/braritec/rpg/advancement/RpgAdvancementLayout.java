/*
 * Rebuilds the story tab layout around a fixed spine, and only when the given root is
 * minecraft:story/root and every spine id is present and displayed. Spine nodes go to x = 0, with
 * y dropping by SPINE_GAP per spine index. Every other displayed node, found breadth-first, is
 * placed below its nearest spine ancestor. Its x comes from its original y offset relative to that
 * ancestor, so the old vertical spread becomes the horizontal spread. Milestone chains are then
 * aligned, and the whole canvas is shifted so its smallest coordinates are zero.
 */
package dev.braritec.rpg.advancement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementNode;

/**
 * Lays out the story tree along a vertical spine of main-progression advancements, placing
 * every other visible advancement beside its nearest spine ancestor.
 */
public final class RpgAdvancementLayout {
    public static final float SPINE_GAP = 1.75F;
    public static final float BRANCH_STEP = 1.05F;
    public static final float MINIMUM_BRANCH_LANE = 1.15F;
    public static final float BRANCH_LANE_SCALE = 1.05F;
    /**
     * Order sets the spine index, and so the vertical position. Every entry must resolve to a
     * displayed node, or apply changes nothing.
     */
    private static final List<String> MAIN_SPINE = List.of(
            "minecraft:story/root",
            "minecraft:story/mine_stone",
            "minecraft:story/upgrade_tools",
            "minecraft:story/smelt_iron",
            "minecraft:story/iron_tools",
            "minecraft:story/lava_bucket",
            "minecraft:story/form_obsidian",
            "minecraft:story/enter_the_nether",
            "minecraft:nether/root",
            "minecraft:nether/find_fortress",
            "minecraft:nether/obtain_blaze_rod",
            "minecraft:story/follow_ender_eye",
            "minecraft:story/enter_the_end",
            "minecraft:end/root",
            "minecraft:end/kill_dragon",
            "braritec_rpg:journey/credits");

    private RpgAdvancementLayout() {
    }

    public static void apply(AdvancementNode root) {
        if (root == null || !"minecraft:story/root".equals(root.holder().id().toString())) {
            return;
        }
        List<AdvancementNode> nodes = descendants(root);
        Map<String, AdvancementNode> byId = new HashMap<>();
        // The y of every displayed node is captured before anything moves, because branch lanes
        // are computed from these pre-layout values.
        IdentityHashMap<AdvancementNode, Float> originalLanes = new IdentityHashMap<>();
        for (AdvancementNode node : nodes) {
            byId.put(node.holder().id().toString(), node);
            node.advancement().display().ifPresent(display -> originalLanes.put(node, node.y()));
        }
        IdentityHashMap<AdvancementNode, Integer> spineIndices = new IdentityHashMap<>();
        for (int index = 0; index < MAIN_SPINE.size(); index++) {
            AdvancementNode node = byId.get(MAIN_SPINE.get(index));
            // Returns before any setLocation call, so a missing or hidden spine entry leaves the
            // whole tree in its prior positions.
            if (node == null || node.advancement().display().isEmpty()) {
                return;
            }
            spineIndices.put(node, index);
        }
        for (Map.Entry<AdvancementNode, Integer> entry : spineIndices.entrySet()) {
            // Example: index 3, smelt_iron, lands at (0, -5.25).
            entry.getKey().setLocation(0.0F, -entry.getValue() * SPINE_GAP);
        }
        for (AdvancementNode node : nodes) {
            if (spineIndices.containsKey(node) || node.advancement().display().isEmpty()) {
                continue;
            }
            Anchor anchor = nearestSpineAncestor(node, spineIndices);
            if (anchor == null) {
                continue;
            }
            float originalNodeLane = originalLanes.getOrDefault(node, 0.0F);
            float originalAnchorLane = originalLanes.getOrDefault(anchor.node(), 0.0F);
            // Example: an original y of 3 against an anchor y of 1 gives a lane of 2.1. A lane
            // such as 0.5, below MINIMUM_BRANCH_LANE, becomes plus or minus 1.15. The side is
            // picked from the branch's top node, so all nodes of one branch share a side.
            float lane = (originalNodeLane - originalAnchorLane) * BRANCH_LANE_SCALE;
            if (Math.abs(lane) < MINIMUM_BRANCH_LANE) {
                lane = deterministicSide(branchRoot(node, anchor.node())) * MINIMUM_BRANCH_LANE;
            }
            // Example: anchor index 2 and display depth 2 give y = -3.5 - 2.1 = -5.6.
            node.setLocation(lane, -anchor.spineIndex() * SPINE_GAP
                    - Math.max(1, anchor.displayDepth()) * BRANCH_STEP);
        }
        // Chain alignment runs after branch placement, so it copies the new x values.
        // Normalization comes last so its shift also covers the aligned nodes.
        MilestoneChainLayout.align(nodes);
        normalizeToPositiveCanvas(nodes);
    }

    /**
     * Shifts all visible nodes so the smallest coordinates become zero, keeping their relative
     * distances and avoiding negative map coordinates.
     */
    private static void normalizeToPositiveCanvas(List<AdvancementNode> nodes) {
        float minimumX = Float.POSITIVE_INFINITY;
        float minimumY = Float.POSITIVE_INFINITY;
        for (AdvancementNode node : nodes) {
            if (node.advancement().display().isEmpty()) {
                continue;
            }
            minimumX = Math.min(minimumX, node.x());
            minimumY = Math.min(minimumY, node.y());
        }
        // The minimums stay infinite only when no node has a display, and then nothing is shifted.
        if (!Float.isFinite(minimumX) || !Float.isFinite(minimumY)) {
            return;
        }
        for (AdvancementNode node : nodes) {
            if (node.advancement().display().isEmpty()) {
                continue;
            }
            node.setLocation(node.x() - minimumX, node.y() - minimumY);
        }
    }

    private static List<AdvancementNode> descendants(AdvancementNode root) {
        List<AdvancementNode> result = new ArrayList<>();
        // Breadth-first order puts parents before children. The list includes the root and nodes
        // without a display, so callers filter by display themselves.
        ArrayDeque<AdvancementNode> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            AdvancementNode node = pending.removeFirst();
            result.add(node);
            for (AdvancementNode child : node.children()) {
                pending.addLast(child);
            }
        }
        return result;
    }

    private static Anchor nearestSpineAncestor(AdvancementNode node,
            IdentityHashMap<AdvancementNode, Integer> spineIndices) {
        // Counts displayed nodes from the node itself up to, but not including, the spine anchor.
        // A displayed node whose hidden parent sits under a spine node gets 1. Returns null when
        // no ancestor is on the spine.
        int displayDepth = 0;
        AdvancementNode cursor = node;
        while (cursor != null) {
            if (cursor.advancement().display().isPresent()) {
                displayDepth++;
            }
            cursor = cursor.parent();
            if (cursor != null && spineIndices.containsKey(cursor)) {
                return new Anchor(cursor, spineIndices.get(cursor), displayDepth);
            }
        }
        return null;
    }

    /**
     * Climbs to the ancestor directly below the anchor. If the anchor is never met, it stops at
     * the topmost ancestor.
     */
    private static AdvancementNode branchRoot(AdvancementNode node, AdvancementNode anchor) {
        AdvancementNode cursor = node;
        while (cursor.parent() != null && cursor.parent() != anchor) {
            cursor = cursor.parent();
        }
        return cursor;
    }

    /** Picks a stable left or right side from the advancement id's hash. */
    private static float deterministicSide(AdvancementNode node) {
        // An even hash gives -1 and an odd hash gives +1.
        return (node.holder().id().hashCode() & 1) == 0 ? -1.0F : 1.0F;
    }

    private record Anchor(AdvancementNode node, int spineIndex, int displayDepth) {
    }
}
