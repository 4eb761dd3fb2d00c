/*
 * Static catalogue of ecosystem content: biome and species tables, the name lists that decide how
 * each block is built, and helpers that turn short names into registry ids. Biome and enrichment
 * choices are pure functions of world seed and x/z, hashed through EndEcosystem.siteSeed over
 * fixed-size cells. Any caller therefore gets the same answer for the same column.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.endgame.EndRegionField;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;

public final class EcosCatalog {
    /**
     * family links each biome to an EndRegionField ecosystem ordinal. Families 0, 1 and 2 hold
     * four, three and three biomes.
     */
    public enum Biome {
        INVERTED_CHORUS("inverted_chorus", 0, "chorus_bark", "hanging_chorus"),
        PALE_GARDENS("pale_gardens", 0, "pale_shellstone", "pale_lamp"),
        CARAPACE_REEFS("carapace_reefs", 0, "shell_chitin", "shell_fungus"),
        MOLTING_PLAINS("molting_plains", 0, "molted_chitin", "pale_lamp"),
        SINGING_DUNES("singing_dunes", 1, "singing_dust", "dew_condenser"),
        ECHO_GROTTOES("echo_grottoes", 1, "resonant_stone", "dew_condenser"),
        MIST_BASINS("mist_basins", 1, "mist_silt", "mist_reed"),
        OBSIDIAN_RIDGES("obsidian_ridges", 2, "veined_obsidian", "shell_fungus"),
        ASH_GARDENS("ash_gardens", 2, "ash_soil", "ash_bloom"),
        HEARTBEAT_FRONTIERS("heartbeat_frontiers", 2, "pulse_stone", "hollow_sprout");

        public final String id;
        public final String ground;
        public final String plant;
        public final int family;

        Biome(String id, int family, String ground, String plant) {
            this.id = id;
            this.family = family;
            this.ground = ground;
            this.plant = plant;
        }
    }

    /**
     * neutral picks the passive class and the CREATURE category. boss widens tracking range and
     * leaves the species out of spawn placement. Health, damage, speed and size feed the
     * attributes and the hitbox.
     */
    public enum Species {
        CARRIER_BEETLE("carrier_beetle", true, false, 36, 3, 0.23, 1.5F, 1.25F),
        LANTERN_MOTH("lantern_moth", true, false, 16, 2, 0.22, 0.8F, 0.7F),
        CHORUS_HOPPER("chorus_hopper", true, false, 24, 3, 0.32, 0.8F, 1.8F),
        RIFT_GECKO("rift_gecko", true, false, 18, 2, 0.27, 0.7F, 0.45F),
        UNRAVELER("unraveler", false, false, 28, 5, 0.29, 0.7F, 1.8F),
        MOLT_HUNTER("molt_hunter", false, false, 44, 7, 0.23, 1.2F, 1.1F),
        BELLRINGER("bellringer", false, false, 32, 4, 0.18, 0.8F, 2.1F),
        ECHO_EEL("echo_eel", false, false, 26, 5, 0.3, 0.9F, 0.65F),
        HOLLOW_GARDENER("hollow_gardener", false, false, 34, 4, 0.19, 0.85F, 2.0F),
        MOLT_CUSTODIAN("molt_custodian", false, true, 220, 9, 0.22, 3.0F, 2.1F),
        HORIZON_WEAVER("horizon_weaver", false, true, 260, 8, 0.23, 3.4F, 3.3F);

        public final String id;
        public final boolean neutral;
        public final boolean boss;
        public final double health;
        public final double damage;
        public final double speed;
        public final float width;
        public final float height;

        Species(String id, boolean neutral, boolean boss, double health, double damage, double speed, float width, float height) {
            this.id = id;
            this.neutral = neutral;
            this.boss = boss;
            this.health = health;
            this.damage = damage;
            this.speed = speed;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Materials render as full cubes and keep occlusion. Any block name in neither this list nor
     * PLANTS gets a partial shape and no occlusion.
     */
    public static final List<String> MATERIALS = List.of(
        "pale_shellstone", "pale_bricks", "chorus_bark", "chorus_endgrain", "chorus_planks",
        "shell_chitin", "molted_chitin", "singing_dust", "resonant_stone", "echo_crystal",
        "mist_silt", "veined_obsidian", "ash_soil", "ash_bark", "ash_planks", "pulse_stone",
        "ancient_inlay", "woven_membrane", "anchor_metal", "chitin_joint", "pale_hide", "lantern_core"
    );
    /**
     * Plants get random ticks, no collision, instant breaking and a support check.
     */
    public static final List<String> PLANTS = List.of(
        "pale_lamp", "hanging_chorus", "dew_condenser", "mist_reed",
        "ash_bloom", "hollow_sprout", "root_snare", "shell_fungus"
    );
    public static final List<String> TOOLS = List.of(
        "mooring_needle", "chitin_spear", "rooting_reinforcement", "vigil_lantern",
        "pulse_indicator", "dew_flask", "lamp_seed", "veil_membrane",
        "greater_molt_plate", "equilibrium_core"
    );
    public static final List<String> FITTINGS = List.of(
        "mooring_anchor", "rope_segment", "membrane_canopy", "moth_refuge", "loading_station",
        "archive_record", "observatory_dial", "restoration_cistern", "garden_altar",
        "loom_anchor", "loom_router", "impact_pillar"
    );
    public static final List<String> SITES = List.of(
        "resonance_observatory", "echo_archive", "carapace_city", "molting_garden", "resonance_loom"
    );

    /**
     * Every name is stored under the ecos_ prefix, which is added only when absent. So
     * id("pale_lamp") and id("ecos_pale_lamp") give the same id.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg",
            path.startsWith("ecos_") ? path : "ecos_" + path);
    }

    public static Block block(String name) {
        return BuiltInRegistries.BLOCK.getValue(id(name));
    }

    public static Item item(String name) {
        return BuiltInRegistries.ITEM.getValue(id(name));
    }

    public static boolean is(ItemStack stack, String name) {
        return stack.is(item(name));
    }

    public static Biome biome(long seed, int x, int z) {
        EndRegionField.Sample region = EndRegionField.sample(seed, x, z);
        int family = region.ecosystem().ordinal();
        // If no biome shared the family, floorMod by a zero size would throw ArithmeticException.
        // The table covers families 0–2.
        List<Biome> choices = Arrays.stream(Biome.values()).filter(candidate -> candidate.family == family).toList();
        // Pick one biome of the region's family per 160-block cell
        long cell = EndEcosystem.siteSeed(seed ^ region.regionSeed(), new ChunkPos(Math.floorDiv(x, 160), Math.floorDiv(z, 160)));
        // floorDiv keeps cells aligned across zero: x = -1 falls in cell -1, not 0. For example, a
        // cell hash of -5 with four choices gives index 3, which is MOLTING_PLAINS.
        return choices.get(Math.floorMod(cell, choices.size()));
    }

    public static boolean enriched(long seed, int x, int z) {
        // Cells are 96 blocks wide and salted apart from the biome cells. Residues 0–2 of 7
        // qualify, so about three cells in seven are enriched.
        return Math.floorMod(EndEcosystem.siteSeed(seed ^ 0x45ec05L, new ChunkPos(Math.floorDiv(x, 96), Math.floorDiv(z, 96))), 7) < 3;
    }

    public static int station(String id) {
        // Unlisted ids, including every material, return 0.
        return switch (id) {
            case "pulse_indicator", "vigil_lantern", "mooring_needle" -> 2;
            case "chitin_spear", "rooting_reinforcement" -> 4;
            case "equilibrium_core" -> 7;
            default -> 0;
        };
    }

    /**
     * Holds only static members.
     */
    private EcosCatalog() {
    }
}
