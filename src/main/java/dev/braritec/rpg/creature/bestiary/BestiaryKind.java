/*
 * Defines a fixed catalogue of creature kinds as enum constants. Each constant passes its stats by
 * position to one constructor, which copies them into public final fields. Ability timing and
 * reach are not stored: windup(), recovery() and reach() compute them on every call by switching
 * on the kind's ability. FOREST-origin kinds skip that switch and read their values from
 * LivingEnemyProfiles.of(this). A list of the non-INTERNAL kinds is built once when the class
 * initializes, after every constant exists, and visibleKinds() hands out that same list.
 */
package dev.braritec.rpg.creature.bestiary;

import java.util.Arrays;
import java.util.List;

/**
 * A creature species: its id, origin, role, size, stats, troop cost, habitat
 * and signature ability.
 */
public enum BestiaryKind {

    /**
     * Arguments go in constructor order: id, origin, role, width, height, health, damage, speed,
     * troop cost, habitat, ability. Here that gives width 0.9, height 1.4, health 20.0, damage
     * 0.0, speed 0.20 and troop cost 0. The int literals 20 and 0 are widened to double for health
     * and damage.
     */
    MOOBLOOM("moobloom", Origin.EARTH, Role.ANIMAL, 0.9f, 1.4f, 20, 0, 0.20, 0,
            "flower", Ability.POLLEN),
    ICEOLOGER("iceologer", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.95f, 26, 5, 0.23, 0,
            "frozen", Ability.ICE),
    PENGUIN("penguin", Origin.VOTE, Role.ANIMAL, 0.6f, 0.9f, 12, 1, 0.22, 0,
            "coast", Ability.BOAT),

    /**
     * Worked example of the derived timings. This is not a FOREST entry, so the switches apply:
     * windup() has no LINK case and falls to the default 30 ticks, recovery() matches the LINK
     * case for 100 ticks, and reach() matches the long-range case for 12.0.
     */
    ENCHANTER("dungeons_enchanter", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.95f, 24, 2, 0.22, 0,
            "illager", Ability.LINK),
    GEOMANCER("dungeons_geomancer", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.95f, 28, 4, 0.21, 0,
            "cave", Ability.PILLARS),
    WRAITH("dungeons_wraith", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 1.8f, 24, 4, 0.24, 0,
            "crypt", Ability.SOUL_FIRE),
    NECROMANCER("dungeons_necromancer", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.9f, 28, 3, 0.22, 0,
            "crypt", Ability.RAISE),
    WHISPERER("dungeons_whisperer", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 2.0f, 30, 4, 0.18, 0,
            "jungle", Ability.ROOTS),
    LEAPLEAF("dungeons_leapleaf", Origin.DUNGEONS, Role.HOSTILE, 1.0f, 1.3f, 32, 6, 0.25, 0,
            "jungle", Ability.LEAP),

    /**
     * Largest of the early entries, with health 90.0 and damage 10.0. SMASH gives it windup 50,
     * recovery 60 and reach 4.0.
     */
    REDSTONE_GOLEM("dungeons_redstone_golem", Origin.DUNGEONS, Role.HOSTILE, 1.5f, 2.8f, 90, 10, 0.16, 0,
            "deep", Ability.SMASH),
    SQUALL_GOLEM("dungeons_squall_golem", Origin.DUNGEONS, Role.HOSTILE, 1.1f, 2.4f, 50, 6, 0.23, 0,
            "peaks", Ability.CHARGE),
    WIND_CALLER("dungeons_wind_caller", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.95f, 26, 3, 0.22, 0,
            "peaks", Ability.GUST),
    SNARELING("dungeons_snareling", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.7f, 24, 3, 0.24, 0,
            "end", Ability.SNARE),

    // ---- Legends ----
    COBBLESTONE_GOLEM("legends_cobblestone_golem", Origin.LEGENDS, Role.CONSTRUCT, 0.8f, 1.1f, 42, 5, 0.17, 3,
            "crafted", Ability.BRACE),
    /**
     * ARROW gives the shortest windup, 20 ticks, with recovery 40 and reach 12.0. BOUND_SKELETON
     * further down shares this ability.
     */
    PLANK_GOLEM("legends_plank_golem", Origin.LEGENDS, Role.CONSTRUCT, 0.7f, 0.95f, 26, 3, 0.23, 3,
            "crafted", Ability.ARROW),
    MOSSY_GOLEM("legends_mossy_golem", Origin.LEGENDS, Role.CONSTRUCT, 0.8f, 0.95f, 32, 0, 0.19, 4,
            "crafted", Ability.MEND),
    GRINDSTONE_GOLEM("legends_grindstone_golem", Origin.LEGENDS, Role.CONSTRUCT, 0.8f, 0.9f, 34, 4, 0.29, 4,
            "crafted", Ability.CHARGE),
    /**
     * Troop cost is 9 here and 10 for FIRST_DIORITE. Across the table only CONSTRUCT entries pass
     * a nonzero cost; every other entry passes 0.
     */
    FIRST_STONE("legends_first_of_stone", Origin.LEGENDS, Role.CONSTRUCT, 1.6f, 2.8f, 100, 8, 0.14, 9,
            "crafted", Ability.BOULDER),
    FIRST_DIORITE("legends_first_of_diorite", Origin.LEGENDS, Role.CONSTRUCT, 1.5f, 2.7f, 75, 0, 0.16, 10,
            "crafted", Ability.CREATE),
    /**
     * Mounts pass damage 0. SPRINT, GLIDE and CLIMB match no case label, so they get windup 30,
     * recovery 40 and reach 2.0.
     */
    REGAL_TIGER("legends_regal_tiger", Origin.LEGENDS, Role.MOUNT, 1.0f, 1.2f, 26, 0, 0.30, 0,
            "savanna", Ability.SPRINT),
    BIG_BEAK("legends_big_beak", Origin.LEGENDS, Role.MOUNT, 0.9f, 1.5f, 22, 0, 0.22, 0,
            "peaks", Ability.GLIDE),
    BRILLIANT_BEETLE("legends_brilliant_beetle", Origin.LEGENDS, Role.MOUNT, 1.2f, 0.9f, 30, 0, 0.19, 0,
            "jungle", Ability.CLIMB),
    CLANGER("legends_clanger", Origin.LEGENDS, Role.HOSTILE, 0.9f, 1.7f, 32, 4, 0.23, 0,
            "nether", Ability.CLANG),

    /** Internal summon; hidden from {@link #visibleKinds()}. */
    BOUND_SKELETON("bestiary_bound_skeleton", Origin.INTERNAL, Role.HOSTILE, 0.6f, 1.9f, 12, 2, 0.24, 0,
            "summoned", Ability.ARROW),

    // ---- Forest entries; timings come from LivingEnemyProfiles ----
    FOREST_SHOAL_CUIRASSIER("forest_shoal_cuirassier", Origin.FOREST, Role.HOSTILE, 1.0f, 1.65f, 30, 4, 0.22, 0,
            "living_coast", Ability.GUARD),
    /**
     * Only the timing and reach of FOREST entries come from LivingEnemyProfiles. Width, height,
     * health, damage, speed and habitat still come from these arguments, and the ability given
     * here is stored but skipped by windup(), recovery() and reach().
     */
    FOREST_STEAM_SIPHONER("forest_steam_siphoner", Origin.FOREST, Role.HOSTILE, 0.7f, 1.8f, 24, 3, 0.21, 0,
            "living_thermal", Ability.LINK),
    FOREST_VAULT_ANCHORER("forest_vault_anchorer", Origin.FOREST, Role.HOSTILE, 1.1f, 1.5f, 32, 4, 0.19, 0,
            "living_vault", Ability.ROOTS),
    FOREST_EMBER_BEARER("forest_ember_bearer", Origin.FOREST, Role.HOSTILE, 0.7f, 1.7f, 26, 3, 0.25, 0,
            "living_ember", Ability.SOUL_FIRE),
    FOREST_WAKE_TRACKER("forest_wake_tracker", Origin.FOREST, Role.HOSTILE, 0.8f, 1.8f, 28, 5, 0.26, 0,
            "living_end", Ability.CHARGE),
    FOREST_HORIZON_WATCHER("forest_horizon_watcher", Origin.FOREST, Role.HOSTILE, 0.9f, 2.0f, 28, 5, 0.19, 0,
            "living_horizon", Ability.ARROW),

    // ---- Canon entries ----
    CANON_BLASTLING("dungeons_blastling", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 2.0f, 28, 4, 0.20, 0,
            "end_city", Ability.VOLLEY),
    CANON_FUNGUS_THROWER("dungeons_fungus_thrower", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.9f, 26, 4, 0.20, 0,
            "nether_fungus", Ability.SPORE_BOLT),
    /**
     * Same numbers, habitat and ability as the entry above; only the id differs. The two therefore
     * behave alike wherever only these fields are read.
     */
    CANON_ZOMBIFIED_FUNGUS_THROWER("dungeons_zombified_fungus_thrower", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.9f, 26, 4, 0.20, 0,
            "nether_fungus", Ability.SPORE_BOLT),
    CANON_MOOSHROOM("dungeons_mooshroom", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 1.4f, 24, 3, 0.20, 0,
            "cow_encounter", Ability.CHARGE),
    CANON_MOUNTAINEER("dungeons_mountaineer", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 2.0f, 30, 5, 0.20, 0,
            "highland", Ability.BRACE),
    CANON_PIGLIN_HUNTER("dungeons_piglin_hunter", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 1.9f, 24, 4, 0.20, 0,
            "nether_patrol", Ability.ARROW),
    CANON_ZOMBIFIED_PIGLIN_HUNTER("dungeons_zombified_piglin_hunter", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 1.9f, 24, 4, 0.20, 0,
            "nether_patrol", Ability.ARROW),
    /**
     * Passes speed 0.0, as do several other entries such as the quick-growing plants, the spawners
     * and the generators. Nothing in this enum treats zero speed specially; the value is only
     * stored.
     */
    CANON_POISON_ANEMONE("dungeons_poison_anemone", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 1.2f, 18, 3, 0.0, 0,
            "ocean_encounter", Ability.SPORE_BOLT),
    CANON_POISON_QUILL_VINE("dungeons_poison_quill_vine", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.4f, 18, 3, 0.0, 0,
            "jungle", Ability.VOLLEY),
    CANON_QUICK_GROWING_KELP("dungeons_quick_growing_kelp", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.8f, 16, 2, 0.0, 0,
            "ocean_encounter", Ability.ROOTS),
    CANON_QUICK_GROWING_VINE("dungeons_quick_growing_vine", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.8f, 16, 2, 0.0, 0,
            "jungle", Ability.ROOTS),
    CANON_RAMPART_CAPTAIN("dungeons_rampart_captain", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 2.0f, 42, 6, 0.20, 0,
            "highland", Ability.GUARD),
    CANON_REDSTONE_CUBE("dungeons_redstone_cube", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 0.9f, 24, 4, 0.20, 0,
            "forge_encounter", Ability.SMASH),
    CANON_ROYAL_GUARD("dungeons_royal_guard", Origin.DUNGEONS, Role.HOSTILE, 0.75f, 2.0f, 36, 6, 0.20, 0,
            "illager", Ability.GUARD),
    CANON_MOSSY_SKELETON("dungeons_mossy_skeleton", Origin.DUNGEONS, Role.HOSTILE, 0.6f, 1.95f, 20, 3, 0.20, 0,
            "jungle", Ability.POISON_ARROW),
    CANON_SUNKEN_SKELETON("dungeons_sunken_skeleton", Origin.DUNGEONS, Role.HOSTILE, 0.65f, 1.95f, 22, 5, 0.20, 0,
            "ocean_encounter", Ability.HARPOON),
    CANON_PINK_SLIME("dungeons_pink_slime", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 0.8f, 12, 2, 0.20, 0,
            "cauldron_encounter", Ability.SLIME_LEAP),
    CANON_TOWER_GUARD("dungeons_tower_guard", Origin.DUNGEONS, Role.HOSTILE, 0.75f, 2.0f, 36, 5, 0.20, 0,
            "tower_encounter", Ability.GUARD),
    CANON_TOWER_WRAITH("dungeons_tower_wraith", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.9f, 28, 4, 0.20, 0,
            "tower_encounter", Ability.SOUL_FIRE),
    CANON_VANGUARD("dungeons_vanguard", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 2.0f, 28, 5, 0.20, 0,
            "crypt", Ability.GUARD),
    CANON_VINDICATOR_CHEF("dungeons_vindicator_chef", Origin.DUNGEONS, Role.HOSTILE, 0.65f, 1.95f, 26, 4, 0.20, 0,
            "illager", Ability.BRACE),
    CANON_WATCHLING("dungeons_watchling", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 2.0f, 30, 5, 0.20, 0,
            "end_city", Ability.BLINK_STRIKE),
    CANON_WAVEWHISPERER("dungeons_wavewhisperer", Origin.DUNGEONS, Role.HOSTILE, 0.9f, 2.0f, 30, 3, 0.20, 0,
            "ocean_encounter", Ability.ROOTS),
    CANON_WITHER_SKELETON_ARCHER("dungeons_wither_skeleton_archer", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 2.4f, 28, 4, 0.20, 0,
            "fortress", Ability.WITHER_ARROW),
    CANON_FROZEN_ZOMBIE("dungeons_frozen_zombie", Origin.DUNGEONS, Role.HOSTILE, 0.65f, 1.95f, 24, 4, 0.20, 0,
            "frozen", Ability.CHILL_BOLT),
    CANON_JUNGLE_ZOMBIE("dungeons_jungle_zombie", Origin.DUNGEONS, Role.HOSTILE, 0.65f, 1.95f, 24, 4, 0.20, 0,
            "jungle", Ability.BRACE),
    CANON_DROWNED_NECROMANCER("dungeons_drowned_necromancer", Origin.DUNGEONS, Role.HOSTILE, 0.7f, 2.0f, 36, 3, 0.20, 0,
            "ocean_encounter", Ability.RAISE),
    /**
     * ENDER_SLAM shares the windup of 50 and recovery of 60 given to SMASH. It is absent from
     * every reach case, so reach() returns the default 2.0 rather than the 4.0 SMASH gets.
     */
    CANON_ENDERSENT("dungeons_endersent", Origin.DUNGEONS, Role.HOSTILE, 1.4f, 3.0f, 70, 8, 0.20, 0,
            "end_encounter", Ability.ENDER_SLAM),
    CANON_WILDFIRE("dungeons_wildfire", Origin.DUNGEONS, Role.HOSTILE, 1.3f, 2.4f, 64, 6, 0.20, 0,
            "fortress_encounter", Ability.FLAME_VOLLEY),
    /**
     * Width 2.5 exceeds height 2.2. The two sizes are independent and are never checked against
     * each other.
     */
    CANON_ANCIENT_GUARDIAN("dungeons_ancient_guardian", Origin.DUNGEONS, Role.HOSTILE, 2.5f, 2.2f, 160, 8, 0.20, 0,
            "ocean_boss", Ability.GUARDIAN_BEAM),
    CANON_ARCH_ILLAGER("dungeons_arch_illager", Origin.DUNGEONS, Role.HOSTILE, 0.8f, 1.6f, 120, 5, 0.20, 0,
            "illager_boss", Ability.VOLLEY),
    CANON_CORRUPTED_CAULDRON("dungeons_corrupted_cauldron", Origin.DUNGEONS, Role.HOSTILE, 3.0f, 2.5f, 160, 5, 0.0, 0,
            "swamp_boss", Ability.CAULDRON),
    /**
     * SOUL_BEAM puts this boss at windup 50, recovery 60 and reach 12.0.
     */
    CANON_HEART_OF_ENDER("dungeons_heart_of_ender", Origin.DUNGEONS, Role.HOSTILE, 3.0f, 3.4f, 180, 8, 0.20, 0,
            "end_boss", Ability.SOUL_BEAM),
    CANON_JUNGLE_ABOMINATION("dungeons_jungle_abomination", Origin.DUNGEONS, Role.HOSTILE, 3.0f, 3.8f, 180, 8, 0.20, 0,
            "jungle_boss", Ability.ROOTS),
    CANON_MOOSHROOM_MONSTROSITY("dungeons_mooshroom_monstrosity", Origin.DUNGEONS, Role.HOSTILE, 3.0f, 3.7f, 180, 8, 0.20, 0,
            "cow_boss", Ability.SMASH),
    CANON_NAMELESS_ONE("dungeons_nameless_one", Origin.DUNGEONS, Role.HOSTILE, 1.0f, 2.4f, 140, 5, 0.20, 0,
            "crypt_boss", Ability.RAISE),
    CANON_REDSTONE_MONSTROSITY("dungeons_redstone_monstrosity", Origin.DUNGEONS, Role.HOSTILE, 3.4f, 3.8f, 200, 9, 0.20, 0,
            "forge_boss", Ability.SMASH),
    CANON_TEMPEST_GOLEM("dungeons_tempest_golem", Origin.DUNGEONS, Role.HOSTILE, 2.6f, 3.5f, 180, 7, 0.20, 0,
            "highland_boss", Ability.GUST),
    CANON_TREETOP_WHISPERER("dungeons_treetop_whisperer", Origin.DUNGEONS, Role.HOSTILE, 2.3f, 3.5f, 150, 6, 0.20, 0,
            "jungle_boss", Ability.ROOTS),
    CANON_VENGEFUL_HEART_OF_ENDER("dungeons_vengeful_heart_of_ender", Origin.DUNGEONS, Role.HOSTILE, 3.2f, 3.8f, 210, 8, 0.20, 0,
            "end_boss", Ability.SOUL_BEAM),
    CANON_WRETCHED_WRAITH("dungeons_wretched_wraith", Origin.DUNGEONS, Role.HOSTILE, 1.4f, 2.6f, 150, 6, 0.20, 0,
            "frozen_boss", Ability.SOUL_FIRE),
    /**
     * Damage and speed are both 0. SUMMON_ZOMBIE gives windup 40, recovery 100 and reach 12.0.
     */
    CANON_MOB_SPAWNER("dungeons_mob_spawner", Origin.DUNGEONS, Role.HOSTILE, 1.3f, 1.8f, 48, 0, 0.0, 0,
            "crypt_encounter", Ability.SUMMON_ZOMBIE),
    CANON_BLAZE_SPAWNER("dungeons_blaze_spawner", Origin.DUNGEONS, Role.HOSTILE, 1.3f, 1.8f, 56, 0, 0.0, 0,
            "fortress_encounter", Ability.SUMMON_BLAZE),
    /**
     * Origin is ARCADE although the id begins with dungeons_. Origin comes only from this
     * argument, never from the text of the id.
     */
    CANON_GIANT_CAVE_SPIDER("dungeons_giant_cave_spider", Origin.ARCADE, Role.HOSTILE, 2.6f, 1.6f, 140, 7, 0.20, 0,
            "cave_boss", Ability.POISON_BITE),
    CANON_GIANT_ROYAL_GUARD("dungeons_giant_royal_guard", Origin.ARCADE, Role.HOSTILE, 1.6f, 3.4f, 150, 8, 0.20, 0,
            "illager_boss", Ability.GUARD),
    CANON_OBSIDIAN_MONSTROSITY("dungeons_obsidian_monstrosity", Origin.ARCADE, Role.HOSTILE, 3.4f, 3.8f, 200, 8, 0.20, 0,
            "forge_boss", Ability.SMASH),
    CANON_MAGE("dungeons_mage", Origin.ARCADE, Role.HOSTILE, 0.65f, 1.95f, 28, 4, 0.20, 0,
            "arcade_encounter", Ability.VOLLEY),
    CANON_BLOOMBUD("dungeons_bloombud", Origin.DUNGEONS_II, Role.HOSTILE, 0.8f, 1.2f, 20, 3, 0.20, 0,
            "enriched_end", Ability.BRACE),
    /**
     * ELECTRIC_IMPACT gets windup 50 and recovery 60. Like ENDER_SLAM, it falls to the default
     * reach of 2.0.
     */
    CANON_COPPER_CUBE("dungeons_copper_cube", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 0.9f, 24, 4, 0.20, 0,
            "copper_encounter", Ability.ELECTRIC_IMPACT),
    CANON_FLAME_CONSTRUCT("dungeons_flame_construct", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 1.4f, 30, 5, 0.20, 0,
            "deep_encounter", Ability.FIRE_CONE),
    CANON_FUSEFLY("dungeons_fusefly", Origin.DUNGEONS_II, Role.HOSTILE, 0.7f, 1.0f, 14, 2, 0.20, 0,
            "enriched_end", Ability.DEATH_BURST),
    CANON_HURLER("dungeons_hurler", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 1.5f, 26, 3, 0.20, 0,
            "enriched_end", Ability.GOO_BOLT),
    CANON_MOSS_CUBE("dungeons_moss_cube", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 0.9f, 22, 3, 0.20, 0,
            "moss_encounter", Ability.SLIME_LEAP),
    CANON_ROAMROOT("dungeons_roamroot", Origin.DUNGEONS_II, Role.HOSTILE, 0.7f, 1.3f, 22, 3, 0.0, 0,
            "enriched_end", Ability.GOO_BOLT),
    CANON_SCULK_CUBE("dungeons_sculk_cube", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 0.9f, 26, 4, 0.20, 0,
            "sculk_encounter", Ability.SOUL_FIRE),
    CANON_WITCH_SLIME("dungeons_witch_slime", Origin.DUNGEONS_II, Role.HOSTILE, 0.8f, 0.8f, 16, 2, 0.20, 0,
            "witch_encounter", Ability.SLIME_LEAP),
    CANON_MUCKED("dungeons_mucked", Origin.DUNGEONS_II, Role.HOSTILE, 0.65f, 1.95f, 24, 4, 0.20, 0,
            "marsh", Ability.POISON_BITE),
    CANON_EXCAVATOR("dungeons_excavator", Origin.DUNGEONS_II, Role.HOSTILE, 0.7f, 2.0f, 28, 5, 0.20, 0,
            "cave", Ability.BRACE),
    CANON_NESTER("dungeons_nester", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 1.8f, 28, 5, 0.20, 0,
            "enriched_end", Ability.LUNGE),
    CANON_POLLINATOR("dungeons_pollinator", Origin.DUNGEONS_II, Role.HOSTILE, 1.2f, 1.5f, 32, 4, 0.20, 0,
            "enriched_end", Ability.SPORE_BOLT),
    CANON_SEEDLING("dungeons_seedling", Origin.DUNGEONS_II, Role.HOSTILE, 0.7f, 0.65f, 14, 3, 0.20, 0,
            "enriched_end", Ability.LUNGE),
    CANON_SENTINEL("dungeons_sentinel", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 1.8f, 28, 4, 0.20, 0,
            "enriched_end", Ability.DART_VOLLEY),
    CANON_SPROUT("dungeons_sprout", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 1.7f, 24, 2, 0.0, 0,
            "enriched_end", Ability.LINK),
    CANON_HUNTER("dungeons_hunter", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 2.0f, 34, 5, 0.20, 0,
            "sculk_end", Ability.CHAIN_PULL),
    CANON_SCAVENGER("dungeons_scavenger", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 1.9f, 28, 4, 0.20, 0,
            "sculk_end", Ability.SOUL_VOLLEY),
    CANON_STALKER("dungeons_stalker", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 1.9f, 30, 5, 0.20, 0,
            "sculk_end", Ability.LUNGE),
    CANON_TRAPPER("dungeons_trapper", Origin.DUNGEONS_II, Role.HOSTILE, 0.9f, 1.8f, 28, 3, 0.20, 0,
            "sculk_end", Ability.SNARE),
    CANON_DARTBACK("dungeons_dartback", Origin.DUNGEONS_II, Role.HOSTILE, 1.8f, 2.0f, 70, 5, 0.20, 0,
            "sift_encounter", Ability.DART_VOLLEY),
    CANON_HARMONIZER("dungeons_harmonizer", Origin.DUNGEONS_II, Role.HOSTILE, 1.8f, 2.5f, 70, 4, 0.20, 0,
            "sift_encounter", Ability.LINK),
    CANON_COPPER_MONSTROSITY("dungeons_copper_monstrosity", Origin.DUNGEONS_II, Role.HOSTILE, 3.2f, 3.8f, 190, 8, 0.20, 0,
            "copper_boss", Ability.ELECTRIC_IMPACT),
    CANON_MOSSTROSITY("dungeons_mosstrosity", Origin.DUNGEONS_II, Role.HOSTILE, 3.2f, 3.8f, 180, 8, 0.20, 0,
            "moss_boss", Ability.ROOTS),
    CANON_MONARCH("dungeons_monarch", Origin.DUNGEONS_II, Role.HOSTILE, 2.6f, 3.5f, 190, 7, 0.20, 0,
            "sift_boss", Ability.SOUL_VOLLEY),
    CANON_MONSTROUS_OPUS("dungeons_monstrous_opus", Origin.DUNGEONS_II, Role.HOSTILE, 3.2f, 3.8f, 200, 8, 0.20, 0,
            "sift_boss", Ability.SOUL_BEAM),
    CANON_PRIME_ENCHANTER("dungeons_prime_enchanter", Origin.DUNGEONS_II, Role.HOSTILE, 1.2f, 2.5f, 170, 7, 0.20, 0,
            "illager_boss", Ability.LINK),
    CANON_SCULK_MONSTROSITY("dungeons_sculk_monstrosity", Origin.DUNGEONS_II, Role.HOSTILE, 3.2f, 3.8f, 200, 8, 0.20, 0,
            "sculk_boss", Ability.SOUL_BEAM),
    CANON_SOUL_CORRUPTED_WITCH("dungeons_soul_corrupted_witch", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 2.4f, 150, 5, 0.20, 0,
            "witch_boss", Ability.SPORE_BOLT),
    CANON_SUPREME_EVOKER("dungeons_supreme_evoker", Origin.DUNGEONS_II, Role.HOSTILE, 1.1f, 2.5f, 170, 6, 0.20, 0,
            "illager_boss", Ability.PILLARS),
    CANON_TWISTED_WARDEN("dungeons_twisted_warden", Origin.DUNGEONS_II, Role.HOSTILE, 2.6f, 3.6f, 210, 9, 0.20, 0,
            "sculk_boss", Ability.SOUL_BEAM),
    CANON_GRAND_ILLUSIONER("dungeons_grand_illusioner", Origin.DUNGEONS_II, Role.HOSTILE, 1.0f, 2.4f, 150, 5, 0.20, 0,
            "illager_boss", Ability.VOLLEY),
    CANON_SHIELD_GENERATOR("dungeons_shield_generator", Origin.DUNGEONS_II, Role.HOSTILE, 1.2f, 1.7f, 36, 0, 0.0, 0,
            "storm_encounter", Ability.SHIELD_LINK),
    /**
     * Health 150, but damage and speed are 0. STORM_SUMMON gives windup 40, recovery 100 and reach
     * 12.0.
     */
    CANON_STORM_GENERATOR("dungeons_storm_generator", Origin.DUNGEONS_II, Role.HOSTILE, 2.0f, 3.0f, 150, 0, 0.0, 0,
            "storm_encounter", Ability.STORM_SUMMON),
    CANON_BLAZE_RUNT("legends_blaze_runt", Origin.LEGENDS, Role.HOSTILE, 0.65f, 1.3f, 20, 3, 0.20, 0,
            "nether_patrol", Ability.FLAME_VOLLEY),
    CANON_BRUTE("legends_brute", Origin.LEGENDS, Role.HOSTILE, 1.1f, 2.3f, 46, 7, 0.20, 0,
            "nether_patrol", Ability.SMASH),
    CANON_LAVA_LAUNCHER("legends_lava_launcher", Origin.LEGENDS, Role.HOSTILE, 1.8f, 2.2f, 54, 6, 0.20, 0,
            "nether_artillery", Ability.LAVA_LOB),
    CANON_MACE_RUNT("legends_mace_runt", Origin.LEGENDS, Role.HOSTILE, 0.65f, 1.3f, 20, 3, 0.20, 0,
            "nether_patrol", Ability.BRACE),
    CANON_PIGLIN_BUILDER("legends_piglin_builder", Origin.LEGENDS, Role.HOSTILE, 0.8f, 1.8f, 28, 3, 0.20, 0,
            "nether_encounter", Ability.GUARD),
    CANON_PIGMADILLO("legends_pigmadillo", Origin.LEGENDS, Role.HOSTILE, 1.7f, 1.7f, 58, 7, 0.20, 0,
            "nether_encounter", Ability.CHARGE),
    CANON_PORTAL_GUARD("legends_portal_guard", Origin.LEGENDS, Role.HOSTILE, 1.6f, 2.8f, 64, 7, 0.20, 0,
            "nether_encounter", Ability.GUARD),
    CANON_SEEKER("legends_seeker", Origin.LEGENDS, Role.HOSTILE, 0.8f, 1.2f, 18, 3, 0.20, 0,
            "nether_encounter", Ability.DEATH_BURST),
    CANON_SPORE_MEDIC("legends_spore_medic", Origin.LEGENDS, Role.HOSTILE, 0.9f, 1.8f, 28, 2, 0.20, 0,
            "nether_fungus", Ability.MEND_ALLY),
    CANON_SPOREBACK("legends_sporeback", Origin.LEGENDS, Role.HOSTILE, 1.3f, 2.0f, 42, 5, 0.20, 0,
            "nether_fungus", Ability.SPORE_BOLT),
    CANON_WARBOAR("legends_warboar", Origin.LEGENDS, Role.HOSTILE, 1.2f, 1.2f, 32, 5, 0.20, 0,
            "nether_patrol", Ability.CHARGE),
    CANON_THE_BEAST("legends_the_beast", Origin.LEGENDS, Role.HOSTILE, 2.5f, 3.5f, 200, 8, 0.20, 0,
            "nether_boss", Ability.CHARGE),
    CANON_THE_DEVOURER("legends_the_devourer", Origin.LEGENDS, Role.HOSTILE, 3.0f, 3.6f, 210, 7, 0.20, 0,
            "nether_boss", Ability.SPORE_BOLT),
    CANON_THE_GREAT_HOG("legends_the_great_hog", Origin.LEGENDS, Role.HOSTILE, 3.0f, 3.8f, 220, 9, 0.20, 0,
            "nether_boss", Ability.SMASH),
    CANON_THE_UNBREAKABLE("legends_the_unbreakable", Origin.LEGENDS, Role.HOSTILE, 2.8f, 3.7f, 210, 8, 0.20, 0,
            "nether_boss", Ability.FIRE_CONE),
    /**
     * Role ANIMAL does not imply zero damage: this entry passes damage 3.0. Role is stored but is
     * not read by any method here.
     */
    CANON_HORNED_SHEEP("earth_horned_sheep", Origin.EARTH, Role.ANIMAL, 0.9f, 1.3f, 20, 3, 0.20, 0,
            "highland", Ability.CHARGE),
    CANON_TROPICAL_SLIME("earth_tropical_slime", Origin.EARTH, Role.HOSTILE, 1.1f, 1.0f, 20, 3, 0.20, 0,
            "marsh", Ability.SLIME_LEAP),
    /**
     * A construct with troop cost 5. FIRE_CONE matches no windup or recovery case, which gives 30
     * and 40, and it reaches 6.0.
     */
    CANON_FURNACE_GOLEM("earth_furnace_golem", Origin.EARTH, Role.CONSTRUCT, 1.3f, 2.6f, 58, 5, 0.20, 5,
            "crafted", Ability.FIRE_CONE),
    CANON_MELON_GOLEM("earth_melon_golem", Origin.EARTH, Role.CONSTRUCT, 0.8f, 1.9f, 28, 3, 0.20, 5,
            "crafted", Ability.GOO_BOLT),
    CANON_BOULDERING_ZOMBIE("earth_bouldering_zombie", Origin.EARTH, Role.HOSTILE, 0.65f, 1.95f, 26, 4, 0.20, 0,
            "forest_cave", Ability.LUNGE),
    CANON_LOBBER_ZOMBIE("earth_lobber_zombie", Origin.EARTH, Role.HOSTILE, 0.65f, 1.95f, 24, 3, 0.20, 0,
            "forest_cave", Ability.GOO_BOLT),
    CANON_SKELETON_WOLF("earth_skeleton_wolf", Origin.EARTH, Role.HOSTILE, 0.8f, 0.9f, 20, 4, 0.20, 0,
            "forest", Ability.LUNGE),
    CANON_BONE_SPIDER("earth_bone_spider", Origin.EARTH, Role.HOSTILE, 1.4f, 0.9f, 24, 4, 0.20, 0,
            "forest_cave", Ability.DART_VOLLEY),
    /**
     * The semicolon ends the constant list; Java requires it before the nested types, fields and
     * methods that follow.
     */
    CANON_VILER_WITCH("earth_viler_witch", Origin.EARTH, Role.HOSTILE, 0.7f, 1.95f, 32, 4, 0.20, 0,
            "marsh", Ability.SPORE_BOLT);

    /**
     * Broad category of a kind. It is stored in role and is not read by any method in this enum.
     */
    public enum Role { ANIMAL, HOSTILE, CONSTRUCT, MOUNT }

    /**
     * Timings and reach of the signature ability: ticks of windup before it
     * fires, ticks of recovery after it, and how far it reaches. Forest
     * entries defer to their profile in LivingEnemyProfiles.
     */
    public int windup()   { return origin == Origin.FOREST ? LivingEnemyProfiles.of(this).windup() : switch (ability) {
        // Measured in ticks. The FOREST check runs first, so a FOREST entry never reaches this
        // switch even when its ability is listed here, such as FOREST_STEAM_SIPHONER with LINK.
        // Each ability may appear in only one case label, since duplicate labels do not compile.
        // Any ability not named here, including one added later, gets 30. Example: ICEOLOGER has
        // ICE, giving 40.
        case ICE, PILLARS, RAISE, GUST, CLANG, CAULDRON, SUMMON_ZOMBIE, SUMMON_BLAZE, CHAIN_PULL, SHIELD_LINK, STORM_SUMMON -> 40;
        case SMASH, BOULDER, ENDER_SLAM, GUARDIAN_BEAM, SOUL_BEAM, ELECTRIC_IMPACT -> 50;
        case ARROW -> 20;
        default -> 30;
    }; }

    /**
     * Summon, link and healing abilities wait longest at 100 ticks and the heavy hitters at 60;
     * everything else, ARROW included, waits 40. Example: NECROMANCER with RAISE gets windup 40
     * and recovery 100.
     */
    public int recovery() { return origin == Origin.FOREST ? LivingEnemyProfiles.of(this).recovery() : switch (ability) {
        case LINK, RAISE, SUMMON_ZOMBIE, SUMMON_BLAZE, SHIELD_LINK, STORM_SUMMON, MEND_ALLY -> 100;
        case SMASH, BOULDER, ENDER_SLAM, GUARDIAN_BEAM, SOUL_BEAM, ELECTRIC_IMPACT -> 60;
        default -> 40;
    }; }

    /**
     * Returns one of four values: 6.0 for charges, cones and lunges; 4.0 for leaps, bites and
     * SMASH, GUST and CLANG; 12.0 for ranged, summon and link moves; and 2.0 for any ability not
     * named. Example: LEAPLEAF with LEAP gets 4.0.
     */
    public double reach() { return origin == Origin.FOREST ? LivingEnemyProfiles.of(this).reach() : switch (ability) {
        case CHARGE, FIRE_CONE, LUNGE -> 6.0;
        case LEAP, SLIME_LEAP, BLINK_STRIKE, POISON_BITE -> 4.0;
        // The long-range list. An ability must be added here explicitly to get 12.0; otherwise it
        // drops to the default 2.0.
        case ICE, LINK, PILLARS, SOUL_FIRE, RAISE, ROOTS, SNARE, ARROW, BOULDER, VOLLEY, SPORE_BOLT, POISON_ARROW, HARPOON, WITHER_ARROW, CHILL_BOLT, FLAME_VOLLEY, GUARDIAN_BEAM, CAULDRON, SOUL_BEAM, SUMMON_ZOMBIE, SUMMON_BLAZE, GOO_BOLT, DART_VOLLEY, CHAIN_PULL, SOUL_VOLLEY, SHIELD_LINK, STORM_SUMMON, LAVA_LOB, MEND_ALLY -> 12.0;
        // Returns the same 4.0 as the leap case above. Merging or splitting these labels changes
        // nothing while the values match.
        case SMASH, GUST, CLANG -> 4.0;
        default -> 2.0;
    }; }

    /**
     * An ability's timing and reach come only from the case labels in windup(), recovery() and
     * reach(). An ability named in none of them gets 30, 40 and 2.0, which is where FANG_LINE,
     * SUMMON_CUBES and SUMMON_DECOY stand.
     */
    public enum Ability {
        POLLEN, ICE, BOAT, LINK, PILLARS, SOUL_FIRE, RAISE, ROOTS, LEAP, SMASH,
        CHARGE, GUST, SNARE, BRACE, ARROW, MEND, BOULDER, CREATE,
        SPRINT, GLIDE, CLIMB, CLANG,
        VOLLEY, SPORE_BOLT, GUARD, POISON_ARROW, HARPOON, SLIME_LEAP,
        BLINK_STRIKE, WITHER_ARROW, CHILL_BOLT, ENDER_SLAM, FLAME_VOLLEY,
        GUARDIAN_BEAM, CAULDRON, SOUL_BEAM, SUMMON_ZOMBIE, SUMMON_BLAZE,
        POISON_BITE, ELECTRIC_IMPACT, FIRE_CONE, DEATH_BURST, GOO_BOLT, LUNGE,
        DART_VOLLEY, CHAIN_PULL, SOUL_VOLLEY, SHIELD_LINK, STORM_SUMMON, LAVA_LOB, MEND_ALLY,
        FANG_LINE, SUMMON_CUBES, SUMMON_DECOY
    }

    /** Where a profile came from. */
    public enum Origin {
        /**
         * Only FOREST and INTERNAL are tested by code here. FOREST redirects timing and reach to
         * LivingEnemyProfiles, and INTERNAL hides a kind from visibleKinds().
         */
        VOTE, DUNGEONS, LEGENDS, INTERNAL, DUNGEONS_II, EARTH, ARCADE, FOREST
    }

    /**
     * String key for the kind. The enum does not check that ids are distinct, so keeping them
     * unique is up to whoever adds an entry.
     */
    public final String id;
    public final Origin origin;
    public final Role role;
    /**
     * Width and height are floats copied from w and h; the other numeric stats are doubles.
     */
    public final float width;
    public final float height;
    /**
     * Health and damage arrive as int literals in the table and are widened to double by the
     * constructor parameters.
     */
    public final double health;
    public final double damage;
    public final double speed;
    /** Troop cost of this kind. */
    public final int troopCost;
    /** Habitat tag. */
    public final String habitat;
    public final Ability ability;

    /**
     * Enum constructors are implicitly private, so only the constants above can create kinds. Each
     * argument is copied unchanged, with no range or null checks.
     */
    BestiaryKind(String id, Origin origin, Role role, float w, float h, double hp, double dmg, double speed,
                 int troopCost, String habitat, Ability ability) {
        this.id = id;
        this.origin = origin;
        this.role = role;
        this.width = w;
        this.height = h;
        this.health = hp;
        this.damage = dmg;
        this.speed = speed;
        this.troopCost = troopCost;
        this.habitat = habitat;
        this.ability = ability;
    }

    /** False for internal kinds, true for all others. */
    public boolean visible() {
        // Only BOUND_SKELETON uses INTERNAL, so it is the single kind for which this returns
        // false.
        return origin != Origin.INTERNAL;
    }

    /**
     * Built during class initialization. Enum constants are created before this static field, so
     * values() already holds every kind. Stream.toList() yields an unmodifiable list in
     * declaration order, here every constant except BOUND_SKELETON.
     */
    private static final List<BestiaryKind> VISIBLE = Arrays.stream(values())
            .filter(BestiaryKind::visible)
            .toList();

    /** Visible kinds in declaration order, as one shared unmodifiable list. */
    public static List<BestiaryKind> visibleKinds() {
        // Returns the same list instance on every call. Mutating calls on it throw
        // UnsupportedOperationException, so callers that want to sort or filter must copy it
        // first.
        return VISIBLE;
    }
}
