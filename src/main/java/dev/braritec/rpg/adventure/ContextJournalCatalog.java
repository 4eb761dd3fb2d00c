/*
 * Holds a fixed, ordered list of 44 contextual journal ideas, each pairing a unique id with a
 * topic and a namespaced tool item id, and answers lookups by id with a linear scan. Saved notes
 * and network entries both depend on it: ids that are not found here are dropped or rejected, and
 * an entry's topic must equal the topic recorded here. Topics are not keys, since several ideas
 * share one.
 */
package dev.braritec.rpg.adventure;

import java.util.List;

/** Contextual journal ideas, each with its topic and the item id of its tool. */
public final class ContextJournalCatalog {
    /**
     * The id is the lookup key; topic is the journal section it files under; tool is a full
     * namespaced item id built from one of the two prefixes below.
     */
    public record Idea(String id, String topic, String tool) {}

    private static final String RPG = "braritec_rpg:";
    private static final String M = "minecraft:";

    /**
     * The list is immutable and keeps this order. Topics repeat on purpose: "pottery" and
     * "archaeology" both use "archaeology", and "colony_legacy" and "villages" both use
     * "community", so code checking an entry must compare topic against the idea found by id.
     */
    public static final List<Idea> IDEAS = List.of(
            new Idea("hemomancy","hemomancy",RPG+"carmine_seal"),
            new Idea("necromancy","necromancy",RPG+"bone_effigy"),
            new Idea("textiles","textiles",RPG+"electric_spinning_wheel"),
            new Idea("milling","milling",RPG+"electric_millstone"),
            new Idea("maturation","maturation",RPG+"maturation_jar"),
            new Idea("redstone_setup","redstone",RPG+"electric_inspector"),
            new Idea("runic_defence","runic_defence",RPG+"electric_rune_turret"),
            new Idea("colony_legacy","community",M+"book"),
            new Idea("trade_route","trade_route",M+"spyglass"),
            new Idea("combat_styles","combat",M+"book"),
            new Idea("linked_realms","linked_realms",RPG+"linked_affinity_lens"),
            new Idea("restoration","discoveries",M+"book"),
            new Idea("archaeology","archaeology",M+"brush"),
            new Idea("botany","herbarium",M+"torchflower_seeds"),
            new Idea("pottery","archaeology",M+"brush"),
            new Idea("fossils","fossils",M+"brush"),
            new Idea("geology","geology",M+"brush"),
            new Idea("fishing","angling",M+"fishing_rod"),
            new Idea("farming","agriculture",M+"wheat_seeds"),
            new Idea("bees","apiculture",M+"honeycomb"),
            new Idea("herds","husbandry",M+"wheat"),
            new Idea("library","library",M+"written_book"),
            new Idea("music","music",M+"writable_book"),
            new Idea("artisan","artisan",M+"copper_ingot"),
            new Idea("resource_utilities","artisan",M+"poisonous_potato"),
            new Idea("monuments","monuments",M+"compass"),
            new Idea("brewing","brewing",M+"glass_bottle"),
            new Idea("enchanting","enchantstudy",M+"book"),
            new Idea("spell_forge","spellcraft",RPG+"spell_forge"),
            new Idea("cartography","navigation",M+"compass"),
            new Idea("ocean","ocean",M+"compass"),
            new Idea("nether","nether",M+"gold_ingot"),
            new Idea("end","endgame",M+"compass"),
            new Idea("draconic","draconic",M+"book"),
            new Idea("trials","trialrooms",M+"book"),
            new Idea("melee_weapons","melee_weapons",M+"iron_ingot"),
            new Idea("origins","origins",M+"book"),
            new Idea("diplomacy","diplomacy",M+"map"),
            new Idea("finances","finances",M+"emerald"),
            new Idea("sealed_cargo","sealed_cargo",RPG+"cargo_wrap"),
            new Idea("household","household",RPG+"household_book"),
            new Idea("guilds","guilds",RPG+"profession_guild_table"),
            new Idea("unique_hunts","unique_hunts",M+"spyglass"),
            new Idea("villages","community",M+"book"));

    /**
     * Returns the first idea whose id equals the argument, or null when none does; a null argument
     * matches nothing because the comparison is made as i.id().equals(id).
     */
    public static Idea get(String id){return IDEAS.stream().filter(i->i.id().equals(id)).findFirst().orElse(null);}
    /**
     * This membership test is the filter that ContextJournalPayload.validEntry and
     * ContextJournalState.Notes use to drop or reject ids.
     */
    public static boolean contains(String id){return get(id)!=null;}
    private ContextJournalCatalog(){}
}
