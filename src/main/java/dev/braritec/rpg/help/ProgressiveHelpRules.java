/*
 * Defines one discovery and mastery rule for each help topic and advances a HelpProgress by
 * applying those rules until nothing more changes. The rule table is built once, when the class is
 * initialised, into an EnumMap. It is checked to cover every topic exactly once and is exposed
 * read-only. record adds a milestone and then reconciles, and reconcile repeats passes over all
 * rules until it reaches a fixed point. visibleTopics lists every topic whose state is not LOCKED.
 * ProgressiveHelpData calls record and reconcile and stores the masks they return.
 */
package dev.braritec.rpg.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProgressiveHelpRules {
    /**
     * Built during static initialisation, so an IllegalStateException from createRules makes the
     * class fail to load.
     */
    private static final Map<HelpTopic, HelpUnlockRule> RULES = createRules();

    private ProgressiveHelpRules() {
    }

    /**
     * Never returns null for a non-null topic, because createRules guarantees the map holds a rule
     * for every HelpTopic constant.
     */
    public static HelpUnlockRule rule(HelpTopic topic) {
        return RULES.get(Objects.requireNonNull(topic, "topic"));
    }

    /**
     * Unmodifiable view, so callers can read the rules but cannot add or replace any.
     */
    public static Map<HelpTopic, HelpUnlockRule> catalogue() {
        return RULES;
    }

    /**
     * Reconciling straight after recording lets a single milestone discover or master several
     * topics, including ones that depend on other topics.
     */
    public static HelpProgress record(HelpProgress current, HelpMilestone milestone) {
        return reconcile(Objects.requireNonNull(current, "current").record(milestone));
    }

    public static HelpProgress reconcile(HelpProgress current) {
        Objects.requireNonNull(current, "current");
        HelpProgress next = current;
        boolean changed;
        // Repeat passes until nothing changes, so topics gated on other topics settle too.
        do {
            // The loop ends on the first pass whose result equals the progress that pass started
            // from.
            HelpProgress beforePass = next;
            for (HelpUnlockRule rule : RULES.values()) {
                // Discovery and mastery are checked in the same iteration, so a LOCKED topic can
                // reach MASTERED in one step when its rule allows both. For example,
                // ATTRIBUTE_POINT_SPENT appears in both ATTRIBUTES requirements.
                if (next.state(rule.topic()) == HelpChapterState.LOCKED && rule.canDiscover(next))
                    next = next.discover(rule.topic());
                if (next.state(rule.topic()) == HelpChapterState.DISCOVERED && rule.canMaster(next))
                    next = next.master(rule.topic());
            }
            changed = !next.equals(beforePass);
        } while (changed);
        return next;
    }

    /**
     * Topics are listed in enum declaration order, and the returned list is an immutable copy.
     */
    public static List<HelpTopic> visibleTopics(HelpProgress progress) {
        Objects.requireNonNull(progress, "progress");
        List<HelpTopic> visible = new ArrayList<>();
        for (HelpTopic topic : HelpTopic.values()) {
            if (progress.state(topic) != HelpChapterState.LOCKED)
                visible.add(topic);
        }
        return List.copyOf(visible);
    }

    private static Map<HelpTopic, HelpUnlockRule> createRules() {
        EnumMap<HelpTopic, HelpUnlockRule> rules = new EnumMap<>(HelpTopic.class);
        // SURVIVAL needs nothing to be discovered, which matches the SURVIVAL bit that
        // ProgressiveHelpData unlocks by default.
        add(rules, HelpTopic.SURVIVAL, HelpRequirement.none(),
                HelpRequirement.anyOf(HelpMilestone.SURVIVAL_RECOVERED));
        add(rules, HelpTopic.ATTRIBUTES,
                any(HelpMilestone.ATTRIBUTE_POINT_AVAILABLE, HelpMilestone.ATTRIBUTE_POINT_SPENT),
                any(HelpMilestone.ATTRIBUTE_POINT_SPENT));
        add(rules, HelpTopic.MMR,
                any(HelpMilestone.RATED_COMBAT_COMPLETED, HelpMilestone.MMR_RATING_CHANGED),
                any(HelpMilestone.MMR_RATING_CHANGED));
        add(rules, HelpTopic.NUTRITION,
                any(HelpMilestone.MEAL_EFFECT_OBSERVED, HelpMilestone.DIET_DIVERSIFIED),
                any(HelpMilestone.DIET_DIVERSIFIED));
        add(rules, HelpTopic.CLIMATE,
                any(HelpMilestone.CLIMATE_EFFECT_OBSERVED, HelpMilestone.SEASON_CYCLE_OBSERVED),
                any(HelpMilestone.SEASON_CYCLE_OBSERVED, HelpMilestone.CLIMATE_ADAPTATION_COMPLETED));
        add(rules, HelpTopic.CLAIMS,
                any(HelpMilestone.CLAIM_INTERACTION, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED),
                any(HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED));
        // SIEGE and CODE_LOCK pass CLAIMS as a prerequisite, and ARCHIVE passes ENDGAME; all other
        // topics have an empty prerequisite mask.
        add(rules, HelpTopic.SIEGE,
                any(HelpMilestone.SIEGE_WARNING_OBSERVED, HelpMilestone.SIEGE_RESOLVED),
                any(HelpMilestone.SIEGE_RESOLVED), HelpTopic.CLAIMS);
        add(rules, HelpTopic.TEAMS,
                any(HelpMilestone.TEAM_INTERACTION, HelpMilestone.TEAM_MEMBERSHIP_CHANGED),
                any(HelpMilestone.TEAM_MEMBERSHIP_CHANGED));
        add(rules, HelpTopic.COMPANIONS,
                any(HelpMilestone.COMPANION_INTERACTION, HelpMilestone.COMPANION_ORDER_COMPLETED),
                any(HelpMilestone.COMPANION_ORDER_COMPLETED));
        add(rules, HelpTopic.NAVIGATION,
                any(HelpMilestone.MAP_OR_ATLAS_INTERACTION, HelpMilestone.ATLAS_MARKER_CREATED,
                        HelpMilestone.ATLAS_PAGE_ADDED),
                any(HelpMilestone.ATLAS_MARKER_CREATED, HelpMilestone.ATLAS_PAGE_ADDED));
        add(rules, HelpTopic.AGRICULTURE,
                any(HelpMilestone.CROP_OR_COMPOST_INTERACTION, HelpMilestone.AGRICULTURE_BONUS_EARNED),
                any(HelpMilestone.AGRICULTURE_BONUS_EARNED));
        add(rules, HelpTopic.COMMISSIONS,
                any(HelpMilestone.VILLAGER_COMMISSION_OFFERED, HelpMilestone.COMMISSION_COMPLETED),
                any(HelpMilestone.COMMISSION_COMPLETED));
        add(rules, HelpTopic.ENCHANTING,
                any(HelpMilestone.ENCHANTING_KNOWLEDGE_SEEN, HelpMilestone.ENCHANTMENT_SELECTED),
                any(HelpMilestone.ENCHANTMENT_SELECTED));
        add(rules, HelpTopic.ALCHEMY,
                any(HelpMilestone.BREWING_INTERACTION, HelpMilestone.ALCHEMY_RECIPE_COMPLETED,
                        HelpMilestone.ALCHEMY_KNOWLEDGE_COMPLETED),
                any(HelpMilestone.ALCHEMY_RECIPE_COMPLETED, HelpMilestone.ALCHEMY_KNOWLEDGE_COMPLETED));
        add(rules, HelpTopic.AUTOMATION,
                any(HelpMilestone.AUTOMATION_INTERACTION, HelpMilestone.AUTOMATION_CONFIGURED),
                any(HelpMilestone.AUTOMATION_CONFIGURED));
        add(rules, HelpTopic.DEATH_REMAINS,
                any(HelpMilestone.PLAYER_DIED_WITH_ITEMS, HelpMilestone.DEATH_REMAINS_RECOVERED),
                any(HelpMilestone.DEATH_REMAINS_RECOVERED));
        add(rules, HelpTopic.ENCOUNTERS,
                any(HelpMilestone.SPECIAL_ENCOUNTER_STARTED, HelpMilestone.SPECIAL_ENCOUNTER_COMPLETED),
                any(HelpMilestone.SPECIAL_ENCOUNTER_COMPLETED));
        add(rules, HelpTopic.ENDGAME,
                any(HelpMilestone.ENTERED_END, HelpMilestone.ENDGAME_MILESTONE_COMPLETED),
                any(HelpMilestone.ENDGAME_MILESTONE_COMPLETED));
        add(rules, HelpTopic.CODE_LOCK,
                any(HelpMilestone.CODE_LOCK_INTERACTION, HelpMilestone.CODE_LOCK_CONFIGURED),
                any(HelpMilestone.CODE_LOCK_CONFIGURED), HelpTopic.CLAIMS);
        add(rules, HelpTopic.NETHER,
                any(HelpMilestone.ENTERED_NETHER, HelpMilestone.NETHER_MILESTONE_COMPLETED),
                any(HelpMilestone.NETHER_MILESTONE_COMPLETED));
        // OCEAN_VESSEL_UPGRADED can discover OCEAN, but only OCEAN_MILESTONE_COMPLETED counts
        // toward mastering it.
        add(rules, HelpTopic.OCEAN,
                any(HelpMilestone.ENTERED_OCEAN, HelpMilestone.OCEAN_MILESTONE_COMPLETED,
                        HelpMilestone.OCEAN_VESSEL_UPGRADED),
                any(HelpMilestone.OCEAN_MILESTONE_COMPLETED));
        add(rules, HelpTopic.STEALTH,
                any(HelpMilestone.STEALTH_SUSPICION_OBSERVED,
                        HelpMilestone.STEALTH_AMBUSH_COMPLETED,
                        HelpMilestone.STEALTH_COUNTERMEASURE_OBSERVED),
                any(HelpMilestone.STEALTH_AMBUSH_COMPLETED));
        add(rules, HelpTopic.PROFESSIONS,
                any(HelpMilestone.PROFESSION_ACTION_COMPLETED,
                        HelpMilestone.PROFESSION_MASTERED),
                any(HelpMilestone.PROFESSION_MASTERED));
        // ARCHIVE's mastery milestone, ARCHIVE_TRANSFER_COMPLETED, is not one of its discovery
        // milestones.
        add(rules, HelpTopic.ARCHIVE,
                any(HelpMilestone.CHORUS_CRYSTAL_ACQUIRED,
                        HelpMilestone.ARCHIVE_GOLEM_LINKED),
                any(HelpMilestone.ARCHIVE_TRANSFER_COMPLETED),
                HelpTopic.ENDGAME);
        // add already rejects duplicate rules, so this check catches a topic with no rule at all.
        // The EnumMap holds only HelpTopic keys, so equal sizes mean every topic is covered.
        if (rules.size() != HelpTopic.values().length)
            throw new IllegalStateException("Every help topic must have exactly one progression rule");
        return Collections.unmodifiableMap(rules);
    }

    /**
     * The signature with a separate first argument means every requirement built here names at
     * least one milestone.
     */
    private static HelpRequirement any(HelpMilestone first, HelpMilestone... rest) {
        return HelpRequirement.anyOf(first, rest);
    }

    private static void add(
            Map<HelpTopic, HelpUnlockRule> rules,
            HelpTopic topic,
            HelpRequirement discovery,
            HelpRequirement mastery,
            HelpTopic... prerequisites) {
        // ORs the prerequisite topic bits together. No prerequisites gives 0, and repeating a
        // topic leaves the mask unchanged.
        long prerequisiteMask = 0L;
        for (HelpTopic prerequisite : prerequisites)
            prerequisiteMask |= prerequisite.mask();
        // put returns the rule it replaced, so a non-null result means the topic was added twice;
        // the exception then aborts class initialisation.
        HelpUnlockRule previous = rules.put(topic,
                new HelpUnlockRule(topic, discovery, mastery, prerequisiteMask));
        if (previous != null)
            throw new IllegalStateException("Duplicate help rule for " + topic);
    }
}
