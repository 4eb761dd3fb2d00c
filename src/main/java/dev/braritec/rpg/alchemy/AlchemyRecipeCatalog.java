/*
 * Lists the vanilla brewing steps that are tracked, one per `AlchemyIngredient`, each with the
 * base it is brewed into and a category. `discovered` narrows the list to what a player's
 * knowledge covers.
 */
package dev.braritec.rpg.alchemy;

import java.util.List;

/**
 * Vanilla brewing recipes, filtered by the ingredients a player has discovered.
 */
public final class AlchemyRecipeCatalog {
    /**
     * Base is what the ingredient is added to: water, an awkward potion, or any potion for the
     * modifier ingredients.
     */
    public enum Base { WATER, AWKWARD, ANY_POTION }
    /**
     * Groups each recipe by the gameplay need it serves; this catalogue only stores the tag and
     * never reads it.
     */
    public enum Category { THIRST, TEMPERATURE, EXPLORATION, BOSS, UTILITY }

    /**
     * The compact constructor rejects blank ids and null parts, so every entry can build a
     * translation key and be filtered by ingredient.
     */
    public record Entry(String id, AlchemyIngredient ingredient, Base base, Category category) {
        public Entry {
            if (id == null || id.isBlank() || ingredient == null || base == null || category == null) {
                throw new IllegalArgumentException("Incomplete alchemy recipe entry");
            }
        }
        /**
         * For id swiftness this yields `alchemy.braritec_rpg.recipe.swiftness`.
         */
        public String translationKey() { return "alchemy.braritec_rpg.recipe." + id; }
    }

    /**
     * Each ingredient appears exactly once, so a new ingredient constant has no recipe until it is
     * added here. `List.of` keeps the list immutable and in this order.
     */
    public static final List<Entry> ENTRIES = List.of(
            recipe("awkward", AlchemyIngredient.NETHER_WART, Base.WATER, Category.THIRST),
            recipe("weakness", AlchemyIngredient.FERMENTED_SPIDER_EYE, Base.WATER, Category.BOSS),
            recipe("fire_resistance", AlchemyIngredient.MAGMA_CREAM, Base.AWKWARD, Category.TEMPERATURE),
            recipe("leaping", AlchemyIngredient.RABBIT_FOOT, Base.AWKWARD, Category.EXPLORATION),
            recipe("swiftness", AlchemyIngredient.SUGAR, Base.AWKWARD, Category.EXPLORATION),
            recipe("water_breathing", AlchemyIngredient.PUFFERFISH, Base.AWKWARD, Category.EXPLORATION),
            recipe("healing", AlchemyIngredient.GLISTERING_MELON, Base.AWKWARD, Category.BOSS),
            recipe("poison", AlchemyIngredient.SPIDER_EYE, Base.AWKWARD, Category.BOSS),
            recipe("regeneration", AlchemyIngredient.GHAST_TEAR, Base.AWKWARD, Category.BOSS),
            recipe("strength", AlchemyIngredient.BLAZE_POWDER, Base.AWKWARD, Category.BOSS),
            recipe("slow_falling", AlchemyIngredient.PHANTOM_MEMBRANE, Base.AWKWARD, Category.EXPLORATION),
            recipe("night_vision", AlchemyIngredient.GOLDEN_CARROT, Base.AWKWARD, Category.EXPLORATION),
            recipe("turtle_master", AlchemyIngredient.TURTLE_HELMET, Base.AWKWARD, Category.BOSS),
            recipe("wind_charged", AlchemyIngredient.BREEZE_ROD, Base.AWKWARD, Category.BOSS),
            recipe("oozing", AlchemyIngredient.SLIME_BLOCK, Base.AWKWARD, Category.BOSS),
            recipe("infested", AlchemyIngredient.STONE, Base.AWKWARD, Category.BOSS),
            recipe("weaving", AlchemyIngredient.COBWEB, Base.AWKWARD, Category.BOSS),
            recipe("longer", AlchemyIngredient.REDSTONE, Base.ANY_POTION, Category.UTILITY),
            recipe("stronger", AlchemyIngredient.GLOWSTONE_DUST, Base.ANY_POTION, Category.UTILITY),
            recipe("splash", AlchemyIngredient.GUNPOWDER, Base.ANY_POTION, Category.UTILITY),
            recipe("lingering", AlchemyIngredient.DRAGON_BREATH, Base.ANY_POTION, Category.UTILITY));

    private AlchemyRecipeCatalog() {
    }

    /**
     * Shortens the list of entries above; validation happens in the `Entry` constructor.
     */
    private static Entry recipe(final String id, final AlchemyIngredient ingredient,
            final Base base, final Category category) {
        return new Entry(id, ingredient, base, category);
    }

    /**
     * Keeps catalogue order, and `knowledge` must not be null. With only `NETHER_WART` and `SUGAR`
     * known, this returns the awkward and swiftness entries.
     */
    public static List<Entry> discovered(final AlchemyKnowledgeData knowledge) {
        return ENTRIES.stream().filter(entry -> knowledge.knows(entry.ingredient())).toList();
    }
}
