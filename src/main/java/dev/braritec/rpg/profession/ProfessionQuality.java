/*
 * Reads and stamps profession markers on item stacks. It builds a canonical identity for brewed
 * stacks, grants a one-time first-brew credit recorded in custom data, and checks that a
 * commission item is the plain expected item once known angling and apiary presentation is
 * stripped. It also stores and reads a cooking bonus kept in basis points and capped at 1,000.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.botany.ApiaryProducts;
import dev.braritec.rpg.industry.fishing.AnglingCatalog;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mastery.PreparationContainerRecipe;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;

public final class ProfessionQuality {
    private static final String COOKING_BONUS = "braritec_rpg_cooking_bonus_bp";
    public static final String AUTOMATED_BREW = "forest_profession_automated_brew";

    /**
     * Tries a registered potion first, then a master preparation kind, then convertible custom
     * effects; an empty string means the stack is not a recognised brew.
     */
    public static String brewIdentity(ItemStack stack) {
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (contents.potion().isPresent()) return contents.potion().get().getRegisteredName();
        MasterPreparations.Kind special = MasterPreparations.kind(stack);
        if (special != null) return "braritec_rpg:" + special.id;
        if (!PreparationContainerRecipe.convertible(stack)) return "";
        // Effects are sorted so their order on the stack does not change the identity, and
        // amplifiers are shifted to start at 1, giving strings like promoted:a:2&b:1.
        return "promoted:" + contents.customEffects().stream()
                .map(instance -> instance.getEffect().getRegisteredName() + ":" + (instance.getAmplifier() + 1))
                .sorted()
                .collect(java.util.stream.Collectors.joining("&"));
    }

    /**
     * Returns true only the first time a given item and preparation pair is credited, and stamps
     * the stack so later checks of it return false.
     */
    public static boolean firstBrewCredit(ItemStack stack) {
        String preparation = brewIdentity(stack);
        if (preparation.isEmpty()) return false;
        // Including the item key means the same preparation held in a different item is credited
        // separately.
        String identity = BuiltInRegistries.ITEM.getKey(stack.getItem()) + ":" + preparation;
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String key = "forest_profession_brew_credit";
        // Automated brews and brews without matching provenance earn no credit.
        if (custom.getBooleanOr(AUTOMATED_BREW, false)
                || !custom.getStringOr("forest_profession_brew_provenance", "").equals(preparation)) return false;
        // The stack already carries a credit for this exact identity.
        if (identity.equals(custom.getStringOr(key, ""))) return false;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(key, identity));
        return true;
    }

    /**
     * Accepts fish or apiary items only if their name, lore and model match exactly what their
     * stored data would generate. It strips that presentation and its own markers from a copy,
     * then requires the copy to equal the item's default instance.
     */
    public static boolean ordinaryCommissionItem(ItemStack stack, Item expectedItem) {
        if (!stack.is(expectedItem)) return false;
        // The original stack is only read; all stripping happens on this copy.
        ItemStack clean = stack.copy();
        CompoundTag ownedData =
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int species = ownedData.getIntOr("forest_angling_species", -1);
        int habitat = ownedData.getIntOr("forest_angling_habitat", -1);
        // Indices outside these ranges are treated as carrying no angling data, so the
        // presentation checks are skipped and the leftover keys will make the final comparison
        // fail.
        if (species >= 0 && species < AnglingCatalog.SPECIES.size()
                && habitat >= 0 && habitat < 6) {
            AnglingCatalog.Species fishSpecies = AnglingCatalog.SPECIES.get(species);
            net.minecraft.world.item.component.ItemLore ownedLore =
                    new net.minecraft.world.item.component.ItemLore(List.of(
                            AnglingCatalog.text("origin", AnglingCatalog.habitatName(habitat)),
                            AnglingCatalog.text("food",
                                    fishSpecies.food().getDefaultInstance().getHoverName())));
            // Any edited name or lore, or a fish that does not yield the expected item, rejects
            // the stack.
            if (expectedItem != fishSpecies.food()
                    || !Objects.equals(stack.get(DataComponents.CUSTOM_NAME), fishSpecies.name())
                    || !Objects.equals(stack.get(DataComponents.LORE), ownedLore)) return false;
            clean.remove(DataComponents.CUSTOM_NAME);
            clean.remove(DataComponents.LORE);
            ownedData.remove("forest_angling_species");
            ownedData.remove("forest_angling_habitat");
        }
        int apiaryOrigin = ApiaryProducts.origin(stack);
        // A negative origin means the stack carries no apiary presentation to verify.
        if (apiaryOrigin >= 0) {
            ItemStack ownedPresentation = ApiaryProducts.presentation(expectedItem.getDefaultInstance(), apiaryOrigin);
            if (!Objects.equals(stack.get(DataComponents.CUSTOM_NAME), ownedPresentation.get(DataComponents.CUSTOM_NAME))
                    || !Objects.equals(stack.get(DataComponents.LORE), ownedPresentation.get(DataComponents.LORE))
                    || !Objects.equals(stack.get(DataComponents.ITEM_MODEL),
                    ownedPresentation.get(DataComponents.ITEM_MODEL))) return false;
            clean.remove(DataComponents.CUSTOM_NAME);
            clean.remove(DataComponents.LORE);
            clean.remove(DataComponents.ITEM_MODEL);
            ownedData.remove("forest_apiary_product");
        }
        // The stripped tag goes back on the copy so that the cooking and traded markers can be
        // removed next; an empty result drops the component entirely so that it can equal the
        // default instance.
        clean.set(DataComponents.CUSTOM_DATA, CustomData.of(ownedData));
        CustomData data = clean.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            tag.remove(COOKING_BONUS);
            tag.remove("forest_profession_traded");
            if (tag.isEmpty()) clean.remove(DataComponents.CUSTOM_DATA);
            else clean.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return ItemStack.isSameItemSameComponents(clean, expectedItem.getDefaultInstance());
    }

    private ProfessionQuality() {}

    public static void markCooked(ItemStack stack, int basisPoints) {
        // The value is clamped to 0 to 1,000 basis points; zero or a negative input stamps
        // nothing.
        int safe = Math.max(0, Math.min(1_000, basisPoints));
        // The first bonus stamped wins and is never overwritten.
        if (safe <= 0 || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains(COOKING_BONUS)) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(COOKING_BONUS, safe));
    }

    public static int cookingBonus(ItemStack stack, ServerPlayer player) {
        // Once ProfessionWork is ready, a player it marks invalid gets no bonus.
        if (ProfessionWork.ready() && ProfessionWork.invalid(player)) return 0;
        return cookingBonus(stack);
    }

    public static int cookingBonus(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        // The value is clamped on read as well, so a hand-edited tag still yields 0 to 1,000.
        return Math.max(0, Math.min(1_000, data.copyTag().getIntOr(COOKING_BONUS, 0)));
    }
}
