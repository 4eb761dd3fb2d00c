/*
 * Checks the story tab layout: with every spine advancement present the spine is stacked on one
 * column with a fixed gap and a side branch sits one step below its spine ancestor, off the column;
 * ranked journey milestones chained rank by rank share one lane; a tree missing a spine
 * advancement, or another tab, is left as it was.
 */
package dev.braritec.rpg.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/**
 * Each test builds its own fresh tree and checks it after one call to RpgAdvancementLayout.apply,
 * so no layout state is carried from one test to the next.
 */
class RpgAdvancementLayoutTest {
    /**
     * Sixteen ids in spine order, from the story root to the credits step; tree() hangs each one
     * under the one before it, so they form one line of descent.
     */
    private static final List<String> SPINE = List.of("minecraft:story/root", "minecraft:story/mine_stone",
            "minecraft:story/upgrade_tools", "minecraft:story/smelt_iron", "minecraft:story/iron_tools",
            "minecraft:story/lava_bucket", "minecraft:story/form_obsidian", "minecraft:story/enter_the_nether",
            "minecraft:nether/root", "minecraft:nether/find_fortress", "minecraft:nether/obtain_blaze_rod",
            "minecraft:story/follow_ender_eye", "minecraft:story/enter_the_end", "minecraft:end/root",
            "minecraft:end/kill_dragon", "braritec_rpg:journey/credits");

    /**
     * Builds a node with a display entry, no criteria and the given parent, placed at x = 5 and
     * the given y; tests treat an x still at 5.0 as a node the layout left alone.
     */
    private static AdvancementNode node(String id, AdvancementNode parent, float y) {
        var display = new DisplayInfo(Component.literal(id), Component.empty());
        AdvancementNode node = new AdvancementNode(new AdvancementHolder(Identifier.parse(id),
                new Advancement(Optional.empty(), Optional.of(display), Set.of())), parent);
        node.setLocation(5.0F, y);
        return node;
    }

    /**
     * Chains the given ids parent to child, all at y = 3, then hangs mine_diamond under iron_tools
     * at y = 3.2 as the one side branch; the LinkedHashMap keeps insertion order for the checks.
     */
    private static Map<String, AdvancementNode> tree(List<String> spine) {
        Map<String, AdvancementNode> nodes = new LinkedHashMap<>();
        AdvancementNode parent = null;
        // The assignment inside put moves parent along, so the next id is placed under the node
        // just made.
        for (String id : spine) nodes.put(id, parent = node(id, parent, 3.0F));
        nodes.put("minecraft:story/mine_diamond", node("minecraft:story/mine_diamond", nodes.get("minecraft:story/iron_tools"), 3.2F));
        return nodes;
    }

    @Test
    void spineIsStackedAndBranchesHangBesideIt() {
        Map<String, AdvancementNode> nodes = tree(SPINE);
        RpgAdvancementLayout.apply(nodes.get("minecraft:story/root"));
        AdvancementNode root = nodes.get("minecraft:story/root"), iron = nodes.get("minecraft:story/iron_tools");
        AdvancementNode branch = nodes.get("minecraft:story/mine_diamond");
        for (String id : SPINE) assertEquals(root.x(), nodes.get(id).x());
        // iron_tools is at index 4 of the spine, so it sits four SPINE_GAP steps below the root:
        // with the root at y0 and a gap g, its y is y0 - 4g, compared within a float tolerance.
        assertEquals(root.y() - 4 * RpgAdvancementLayout.SPINE_GAP, iron.y(), 1e-4);
        // The branch sits one BRANCH_STEP further along y from its spine ancestor, iron_tools.
        assertEquals(iron.y() - RpgAdvancementLayout.BRANCH_STEP, branch.y(), 1e-4);
        // The branch is moved off the spine column by at least MINIMUM_BRANCH_LANE, less the same
        // tolerance.
        assertTrue(Math.abs(branch.x() - root.x()) >= RpgAdvancementLayout.MINIMUM_BRANCH_LANE - 1e-4);
        // After the layout, no node in the tree is left at a negative x or y.
        assertTrue(nodes.values().stream().allMatch(n -> n.x() >= 0 && n.y() >= 0));
    }

    @Test
    void rankedMilestoneLadderSharesOneLane() {
        Map<String, AdvancementNode> nodes = tree(SPINE);
        // mmr_1000 hangs under mmr_500, which hangs under iron_tools, so the two ranks form one
        // chain off the spine.
        AdvancementNode low = node("braritec_rpg:journey/combat/mmr_500", nodes.get("minecraft:story/iron_tools"), 3.4F);
        AdvancementNode high = node("braritec_rpg:journey/combat/mmr_1000", low, 4.6F);
        RpgAdvancementLayout.apply(nodes.get("minecraft:story/root"));
        assertEquals(high.x(), low.x());
    }

    @Test
    void incompleteSpineOrOtherTabsAreLeftAlone() {
        // Dropping only the last id, the credits step, leaves the spine incomplete while
        // iron_tools and the branch are still present.
        Map<String, AdvancementNode> partial = tree(SPINE.subList(0, SPINE.size() - 1));
        RpgAdvancementLayout.apply(partial.get("minecraft:story/root"));
        assertTrue(partial.values().stream().allMatch(n -> n.x() == 5.0F));
        Map<String, AdvancementNode> full = tree(SPINE);
        // Starting from mine_stone rather than the story root counts as another tab, so every x
        // must stay at 5.
        RpgAdvancementLayout.apply(full.get("minecraft:story/mine_stone"));
        assertTrue(full.values().stream().allMatch(n -> n.x() == 5.0F));
    }
}
