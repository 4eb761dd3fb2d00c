/*
 * Maps a food stack or item to a Profile: a mask over six food-group bits, 0 to 5 extra hydration,
 * and a benefit. A stack is first given to RegionalCooking, then looked up by item. Items are
 * checked in order: named mod foods, then special vanilla foods, then the group sets. Anything
 * else, even a non-food, ends as TREAT.
 */
package dev.braritec.rpg.nutrition;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NutritionCatalog {
    /**
     * Group flags are single bits and may be combined, e.g. PROTEIN | GRAIN is 0b11, or 3.
     */
    public static final int PROTEIN = 1;
    public static final int GRAIN = 1 << 1;
    public static final int VEGETABLE = 1 << 2;
    public static final int FRUIT = 1 << 3;
    public static final int AQUATIC = 1 << 4;
    public static final int TREAT = 1 << 5;

    public enum Benefit {
        NONE,
        WATER_BREATHING,
        SPEED,
        HASTE
    }

    public record Profile(int groupMask, int extraHydration, Benefit benefit) {
        /**
         * A mask must be nonzero and use only the low six bits, so 64 or a negative value throws.
         * Hydration outside 0 to 5 and a null benefit also throw.
         */
        public Profile {
            if (groupMask <= 0 || (groupMask & ~0b111111) != 0 || extraHydration < 0
                    || extraHydration > 5 || benefit == null) {
                throw new IllegalArgumentException("Invalid nutrition catalog profile");
            }
        }
    }

    public static Profile profile(ItemStack stack) {
        Profile prepared = RegionalCooking.profile(stack);
        // A non-null prepared profile overrides the item's own.
        return prepared == null ? profile(stack.getItem()) : prepared;
    }

    private static final Set<Item> PROTEINS = Set.of(
            Items.BEEF, Items.COOKED_BEEF, Items.CHICKEN, Items.COOKED_CHICKEN,
            Items.PORKCHOP, Items.COOKED_PORKCHOP, Items.MUTTON, Items.COOKED_MUTTON,
            Items.RABBIT, Items.COOKED_RABBIT, Items.ROTTEN_FLESH, Items.SPIDER_EYE);
    private static final Set<Item> GRAINS = Set.of(Items.BREAD);
    private static final Set<Item> VEGETABLES = Set.of(
            Items.CARROT, Items.GOLDEN_CARROT, Items.POTATO, Items.BAKED_POTATO,
            Items.POISONOUS_POTATO, Items.BEETROOT, Items.BEETROOT_SOUP,
            Items.MUSHROOM_STEW, Items.SUSPICIOUS_STEW);
    private static final Set<Item> FRUITS = Set.of(
            Items.APPLE, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE,
            Items.MELON_SLICE, Items.SWEET_BERRIES, Items.GLOW_BERRIES,
            Items.CHORUS_FRUIT);
    private static final Set<Item> AQUATICS = Set.of(
            Items.COD, Items.COOKED_COD, Items.SALMON, Items.COOKED_SALMON,
            Items.TROPICAL_FISH, Items.PUFFERFISH, Items.DRIED_KELP);

    private NutritionCatalog() {
    }

    public static Profile profile(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (id.getNamespace().equals("braritec_rpg")) {
            // Mod paths not listed here yield null and fall through to the vanilla checks, ending
            // as TREAT.
            Profile prepared = switch (id.getPath()) {
                case "hearth_flatbread" -> new Profile(GRAIN, 0, Benefit.NONE);
                case "baked_egg", "smoked_rabbit" -> new Profile(PROTEIN, 0, Benefit.NONE);
                case "smoked_cod" -> new Profile(AQUATIC, 0, Benefit.NONE);
                case "smoked_beetroot" -> new Profile(VEGETABLE, 0, Benefit.NONE);
                case "salted_ration" -> new Profile(PROTEIN | GRAIN, 0, Benefit.NONE);
                case "pumpkin_slice" -> new Profile(GRAIN | FRUIT | TREAT, 0, Benefit.NONE);
                case "garden_stew" -> new Profile(VEGETABLE, 3, Benefit.NONE);
                case "fishermans_chowder" -> new Profile(VEGETABLE | AQUATIC, 4, Benefit.WATER_BREATHING);
                case "berry_porridge" -> new Profile(GRAIN | FRUIT, 2, Benefit.SPEED);
                case "country_breakfast" -> new Profile(PROTEIN | GRAIN | VEGETABLE, 1, Benefit.HASTE);
                default -> null;
            };
            if (prepared != null) return prepared;
        }
        // These multi-group vanilla foods are checked before the sets. An item found in more than
        // one set takes the first match below.
        if (item == Items.RABBIT_STEW)
            return new Profile(PROTEIN | VEGETABLE, 3, Benefit.NONE);
        if (item == Items.PUMPKIN_PIE) return new Profile(GRAIN | FRUIT | TREAT, 0, Benefit.NONE);
        if (item == Items.COOKIE) return new Profile(GRAIN | TREAT, 0, Benefit.NONE);
        if (PROTEINS.contains(item)) return new Profile(PROTEIN, 0, Benefit.NONE);
        if (GRAINS.contains(item)) return new Profile(GRAIN, 0, Benefit.NONE);
        // Vegetables and fruits add 1 extra hydration; the other single groups add none.
        if (VEGETABLES.contains(item)) return new Profile(VEGETABLE, 1, Benefit.NONE);
        if (FRUITS.contains(item)) return new Profile(FRUIT, 1, Benefit.NONE);
        if (AQUATICS.contains(item)) return new Profile(AQUATIC, 0, Benefit.NONE);
        return new Profile(TREAT, 0, Benefit.NONE);
    }
}
