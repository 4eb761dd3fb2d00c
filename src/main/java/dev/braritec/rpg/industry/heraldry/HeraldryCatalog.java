/*
 * Fixed lookup tables that turn armor-trim patterns and materials into banner designs. Each design
 * index picks two banner patterns and a culture, and each material index picks an accent dye.
 * Items and trims are resolved back to these indices, with -1 for anything not listed. layers then
 * assembles a banner from a design, a material and a border variant, while the text helpers build
 * the translation keys for the workshop.
 */
package dev.braritec.rpg.industry.heraldry;

import dev.braritec.rpg.industry.archaeology.PotteryCatalog;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class HeraldryCatalog {
    /**
     * id is both the trim pattern path and the stem of its smithing template item. culture indexes
     * FIELDS, and first and second are banner pattern ids drawn in the accent colour.
     */
    public record Design(String id, int culture, List<String> sites, String first, String second) {
    }

    /**
     * Position in this list is the design number callers pass around, and the workshop forms
     * assume exactly 18 entries, so order and length matter.
     */
    public static final List<Design> DESIGNS = List.of(
            new Design("dune", 0, List.of("desert_pyramid"), "rhombus", "triangle_bottom"),
            new Design("wild", 1, List.of("jungle_pyramid"), "flower", "stripe_bottom"),
            new Design("coast", 2, List.of("shipwreck", "shipwreck_beached"), "stripe_bottom", "circle"),
            new Design("tide", 2, List.of("monument"), "stripe_middle", "triangles_bottom"),
            new Design("wayfinder", 3, List.of("trail_ruins"), "stripe_downleft", "rhombus"),
            new Design("shaper", 3, List.of("trail_ruins"), "rhombus", "stripe_top"),
            new Design("raiser", 3, List.of("trail_ruins"), "stripe_center", "triangle_top"),
            new Design("host", 3, List.of("trail_ruins"), "circle", "stripe_bottom"),
            new Design("flow", 4, List.of("trial_chambers"), "flow", "stripe_top"),
            new Design("bolt", 4, List.of("trial_chambers"), "stripe_downright", "stripe_top"),
            new Design("sentry", 5, List.of("pillager_outpost"), "straight_cross", "stripe_bottom"),
            new Design("vex", 5, List.of("mansion"), "flower", "triangles_top"),
            new Design("ward", 6, List.of("ancient_city"), "rhombus", "stripe_center"),
            new Design("silence", 6, List.of("ancient_city"), "circle", "stripe_top"),
            new Design("rib", 7, List.of("fortress"), "small_stripes", "stripe_middle"),
            new Design("snout", 7, List.of("bastion_remnant"), "piglin", "stripe_bottom"),
            new Design("eye", 8, List.of("stronghold"), "circle", "rhombus"),
            new Design("spire", 8, List.of("end_city"), "stripe_center", "triangles_top"));

    /**
     * Index order must line up with ACCENTS, which gives each material its dye.
     */
    public static final List<String> MATERIALS = List.of("quartz", "iron", "netherite", "redstone", "copper",
            "gold", "emerald", "diamond", "lapis", "amethyst", "resin");
    private static final List<DyeColor> ACCENTS = List.of(DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY,
            DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.GREEN, DyeColor.CYAN, DyeColor.BLUE,
            DyeColor.PURPLE, DyeColor.ORANGE);
    /**
     * Indexed by Design.culture, so it needs one entry for every culture from 0 through 8.
     */
    private static final List<DyeColor> FIELDS = List.of(DyeColor.BROWN, DyeColor.GREEN, DyeColor.BLUE,
            DyeColor.GRAY, DyeColor.CYAN, DyeColor.RED, DyeColor.BLACK, DyeColor.GRAY, DyeColor.PURPLE);

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("heraldry.braritec_rpg." + key, args);
    }

    public static Component pattern(int n) {
        return Component.translatable("trim_pattern.minecraft." + DESIGNS.get(n).id());
    }

    public static Component material(int n) {
        return Component.translatable("trim_material.minecraft." + MATERIALS.get(n));
    }

    public static Component culture(int n) {
        // Cultures 0 to 4 reuse the pottery catalogue's names, and higher ones use heraldry keys.
        return n < 5 ? PotteryCatalog.text("culture." + n) : text("culture." + n);
    }

    public static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
    }

    /**
     * Builds the same item path that design(ItemStack) matches against.
     */
    public static Item template(int n) {
        return item(DESIGNS.get(n).id() + "_armor_trim_smithing_template");
    }

    /**
     * A trimmed stack is identified only by its trim. An untrimmed stack counts only if it is a
     * vanilla smithing template whose path matches a design's template. Everything else, including
     * trims with unlisted patterns, gives -1.
     */
    public static int design(ItemStack stack) {
        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) return design(trim);
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!id.getNamespace().equals("minecraft")) return -1;
        for (int n = 0; n < DESIGNS.size(); n++) {
            if (id.getPath().equals(DESIGNS.get(n).id() + "_armor_trim_smithing_template")) return n;
        }
        return -1;
    }

    public static int design(ArmorTrim trim) {
        // A holder without a registry key maps to an empty id, which matches no entry and yields
        // -1.
        String id = trim.pattern().unwrapKey()
                .map(k -> k.identifier().toString()).orElse("");
        for (int n = 0; n < DESIGNS.size(); n++) {
            if (id.equals("minecraft:" + DESIGNS.get(n).id())) return n;
        }
        return -1;
    }

    public static int material(ArmorTrim trim) {
        String id = trim.material().unwrapKey()
                .map(k -> k.identifier().toString()).orElse("");
        for (int n = 0; n < MATERIALS.size(); n++) {
            if (id.equals("minecraft:" + MATERIALS.get(n))) return n;
        }
        return -1;
    }

    /**
     * Takes a material index, so a -1 from the lookups is out of range and throws.
     */
    public static DyeColor accent(int material) {
        return ACCENTS.get(material);
    }

    public static DyeColor field(int design, int material) {
        DyeColor base = FIELDS.get(DESIGNS.get(design).culture());
        // When the culture's field dye equals the accent, the field switches to white (or to black
        // if it was white) so the charges stay visible. Example: "wild" has culture 1, so its
        // field is GREEN. Emerald (index 6) also has a GREEN accent, so the field becomes WHITE.
        return base == accent(material) ? base == DyeColor.WHITE ? DyeColor.BLACK : DyeColor.WHITE : base;
    }

    public static Item dye(DyeColor color) {
        return item(color.getName() + "_dye");
    }

    public static boolean armor(ItemStack s) {
        return s.is(ItemTags.TRIMMABLE_ARMOR) && s.has(DataComponents.EQUIPPABLE);
    }

    public static boolean target(ItemStack s) {
        // Accepts banners, and also items that both block attacks and carry banner patterns.
        return !s.isEmpty() && (s.getItem() instanceof BannerItem
                || s.has(DataComponents.BLOCKS_ATTACKS) && s.has(DataComponents.BANNER_PATTERNS));
    }

    /**
     * Layers go in this order: the base in the field colour, then the design's two patterns in the
     * accent colour. Variant 1 then adds a border, and variant 2 or higher adds a curly border;
     * variant 0 adds nothing. Each pattern lookup throws if the registry lacks that pattern.
     */
    public static BannerPatternLayers layers(ServerPlayer p, int design, int material, int variant) {
        Design d = DESIGNS.get(design);
        Registry<BannerPattern> registry = p.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers.Builder b = new BannerPatternLayers.Builder();
        b.add(registry.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                Identifier.withDefaultNamespace("base"))), field(design, material));
        for (String key : List.of(d.first(), d.second())) {
            b.add(registry.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                    Identifier.withDefaultNamespace(key))), accent(material));
        }
        if (variant > 0) {
            b.add(registry.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                    Identifier.withDefaultNamespace(variant == 1 ? "border" : "curly_border"))), accent(material));
        }
        return b.build();
    }

    public static ItemStack reference(ServerPlayer p) {
        // Chest is checked first, so a trimmed chestplate wins over a trimmed helmet, leggings or
        // boots.
        for (EquipmentSlot slot : List.of(EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.LEGS,
                EquipmentSlot.FEET)) {
            ItemStack s = p.getItemBySlot(slot);
            if (armor(s) && s.has(DataComponents.TRIM)) return s;
        }
        return ItemStack.EMPTY;
    }

    private HeraldryCatalog() {
    }
}
