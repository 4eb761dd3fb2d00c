/*
 * Decides which item stacks a catapult accepts as ammunition: certain splash potions, a fixed set
 * of plain supply items, or a single bundle holding only such supplies. Both potion and supply are
 * tried first, and a stack is treated as a bundle only when neither matches.
 */
package dev.braritec.rpg.industry.siege.catapult;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;

public final class CatapultAmmunition {
    private static final Set<Item> SUPPLIES = Set.of(Items.BREAD, Items.BAKED_POTATO, Items.COOKED_BEEF, Items.COOKED_CHICKEN, Items.CARROT, Items.GOLDEN_CARROT, Items.ARROW, Items.TORCH, Items.COAL, Items.CHARCOAL, Items.IRON_INGOT, Items.STRING, Items.STICK);

    public static boolean potion(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.SPLASH_POTION)) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            CompoundTag payload = custom.copyTag();
            PotionContents actual = stack.get(DataComponents.POTION_CONTENTS);
            String potion = actual == null ? "" : actual.potion().map(Holder::getRegisteredName).orElse("");
            // Custom data is allowed only when the provenance key names this exact potion. Stacks
            // without custom data skip straight to the effect check.
            if (potion.isEmpty() || !potion.equals(payload.getStringOr("forest_profession_brew_provenance", ""))) return false;
            payload.remove("forest_profession_brew_provenance");
            payload.remove("forest_profession_automated_brew");
            // Any key besides the two known ones rejects the stack.
            if (!payload.isEmpty()) return false;
        }
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // Only unmodified healing, regeneration or fire resistance potions pass, so custom effects
        // or a custom color reject them.
        return contents != null && contents.customEffects().isEmpty() && contents.customColor().isEmpty() && (contents.is(Potions.HEALING) || contents.is(Potions.REGENERATION) || contents.is(Potions.FIRE_RESISTANCE));
    }

    private static boolean supply(ItemStack stack) {
        // Supplies must carry no custom data, container or bundle contents, so a bundle inside a
        // bundle never counts as a supply.
        return !stack.isEmpty() && SUPPLIES.contains(stack.getItem()) && !stack.has(DataComponents.CUSTOM_DATA) && !stack.has(DataComponents.CONTAINER) && !stack.has(DataComponents.BUNDLE_CONTENTS);
    }

    public static boolean accepts(ItemStack stack) {
        if (potion(stack) || supply(stack)) return true;
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (stack.isEmpty() || stack.getCount() != 1 || bundle == null || bundle.isEmpty() || stack.has(DataComponents.CONTAINER) || stack.has(DataComponents.CUSTOM_DATA)) {
            return false;
        }
        int kinds = 0;
        int total = 0;
        for (ItemStackTemplate entry : bundle.items()) {
            ItemStack item = entry.create();
            // Each entry must itself be a supply. The kind counter only advances for supplies, and
            // a seventeenth entry rejects the bundle.
            if (!supply(item) || ++kinds > 16) return false;
            total += item.getCount();
            // The total is capped at 32 items; for example, 20 bread plus 13 coal reaches 33 and
            // rejects inside the loop.
            if (total > 32) return false;
        }
        return total > 0;
    }

    private CatapultAmmunition() {
    }
}
