/*
 * Defines the fixed appearance option ids for each avatar category, with predicates that accept
 * the same ids that options() lists for that category. It also maps purchasable or reward options
 * to product ids. badges filters the shared cosmetic list down to the ids a player owns, and
 * optionName picks a display component according to the field. All state is static, and the static
 * initializer builds the product map once.
 */
package dev.braritec.rpg.account;

import dev.braritec.rpg.classarena.CosmeticCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Immutable character catalogue: avatar option ids, their validators and the products that unlock them. */
public final class AvatarCatalog {
    public static final List<String> LINEAGES = List.of("human", "sylvan", "villager", "ember", "resonant", "forged");
    public static final List<String> COLLECTIONS = List.of("bosque", "luna", "aurora");
    /**
     * For each collection and each of four slots, the option "slot_collection" maps to
     * "wardrobe_collection_slot", so "hair_luna" maps to "wardrobe_luna_hair". Five fixed reward
     * entries follow. Map.copyOf returns an unmodifiable map whose iteration order is unspecified,
     * so the builder's insertion order is not kept.
     */
    public static final Map<String, String> PRODUCTS;
    static { final var m = new LinkedHashMap<String, String>(); for (final String c : COLLECTIONS) for (final String k : List.of("top", "bottom", "hair", "accessory")) m.put(k + '_' + c, "wardrobe_" + c + '_' + k); m.put("accessory_archive", "reward_archive_pin"); m.put("accessory_legacy", "reward_legacy_band"); m.put("accessory_community", "reward_community_badge"); m.put("top_woven", "reward_woven_tunic"); m.put("bottom_woven", "reward_woven_trousers"); PRODUCTS = Map.copyOf(m); }

    private AvatarCatalog() {}

    /**
     * The id must be the prefix, an underscore and exactly two digits, and the number must lie
     * between 1 and count. For example, "hair_07" gives 7 and passes. "hair_00" fails the lower
     * bound, and "hair_7" fails the pattern.
     */
    private static boolean numbered(final String id, final String prefix, final int count) {
        if (id == null || !id.matches(prefix + "_[0-9]{2}")) return false;
        final int i = Integer.parseInt(id.substring(id.length() - 2));
        return i >= 1 && i <= count;
    }
    public static boolean hair(final String id) { return numbered(id, "hair", 24); }
    public static boolean hairPiece(final String id) { return id.equals("none") || COLLECTIONS.stream().anyMatch(c -> id.equals("hair_" + c)); }
    /**
     * Unlike the numbered categories, beards start at 00, so "beard_00" through "beard_08" are
     * valid. This is the same range that options("beard") produces.
     */
    public static boolean beard(final String id) { return id != null && id.matches("beard_0[0-8]"); }
    /**
     * Accepts "top_01" to "top_12", "top_woven" and one "top_" variant per collection. This is the
     * same set that options("top") lists.
     */
    public static boolean top(final String id) { return numbered(id, "top", 12) || id.equals("top_woven") || COLLECTIONS.stream().anyMatch(c -> id.equals("top_" + c)); }
    public static boolean bottom(final String id) { return numbered(id, "bottom", 12) || id.equals("bottom_woven") || COLLECTIONS.stream().anyMatch(c -> id.equals("bottom_" + c)); }
    public static boolean gloves(final String id) { return numbered(id, "gloves", 6); }
    public static boolean footwear(final String id) { return numbered(id, "footwear", 6); }
    public static boolean accessory(final String id) { return Set.of("none", "headband", "spectacles", "earring", "ribbon", "accessory_archive", "accessory_legacy", "accessory_community").contains(id) || COLLECTIONS.stream().anyMatch(c -> id.equals("accessory_" + c)); }
    /**
     * Returns null for options that no product unlocks, such as "top_03".
     */
    public static String product(final String option) { return PRODUCTS.get(option); }

    /** Owned title or emblem ids, sorted. */
    public static List<String> badges(final String field, final Collection<String> rights) {
        final CosmeticCatalog.Kind kind = switch (field) {
            case "title" -> CosmeticCatalog.Kind.TITLE; case "emblem" -> CosmeticCatalog.Kind.EMBLEM;
            default -> throw new IllegalArgumentException("Badge category");
        };
        final HashSet<String> owned = new HashSet<>(rights);
        return CosmeticCatalog.ALL.stream().filter(c -> c.kind() == kind && owned.contains(c.id())).map(CosmeticCatalog.Cosmetic::id).sorted().toList();
    }

    public static Component optionName(final String field, final String id) {
        // An empty id renders as the shared "none" key, whatever the field.
        if (id.isEmpty()) return Component.translatable("account.braritec_rpg.none");
        if (field.equals("name")) return Component.literal(id);
        // Fields other than name, title and emblem build the translation key directly from the
        // option id.
        if (!field.equals("title") && !field.equals("emblem")) return Component.translatable("account.braritec_rpg.option." + id);
        // A badge id that is not in the catalogue falls back to showing the raw id.
        return CosmeticCatalog.ALL.stream().filter(c -> c.id().equals(id)).findFirst().map(CosmeticCatalog.Cosmetic::displayName).orElse(Component.literal(id));
    }

    /**
     * Ids come out in a fixed order: numbered ids first, then collection variants, then woven for
     * top and bottom. An unknown field throws. The returned list is an unmodifiable copy.
     */
    public static List<String> options(final String field) {
        final ArrayList<String> values = new ArrayList<>();
        switch (field) {
            case "lineage" -> values.addAll(LINEAGES);
            case "hair" -> { for (int n = 1; n <= 24; n++) values.add("hair_%02d".formatted(n)); }
            case "hairPiece" -> { values.add("none"); COLLECTIONS.forEach(c -> values.add("hair_" + c)); }
            case "beard" -> { for (int n = 0; n <= 8; n++) values.add("beard_%02d".formatted(n)); }
            case "top", "bottom" -> { for (int n = 1; n <= 12; n++) values.add(field + "_%02d".formatted(n)); COLLECTIONS.forEach(c -> values.add(field + "_" + c)); values.add(field + "_woven"); }
            case "gloves", "footwear" -> { for (int n = 1; n <= 6; n++) values.add(field + "_%02d".formatted(n)); }
            case "accessory" -> { values.addAll(List.of("none", "headband", "spectacles", "earring", "ribbon", "accessory_archive", "accessory_legacy", "accessory_community")); COLLECTIONS.forEach(c -> values.add("accessory_" + c)); }
            default -> throw new IllegalArgumentException("Unknown catalogue category");
        }
        return List.copyOf(values);
    }
}
