/*
 * Shapeless crafting recipe that turns N plain arrows plus one bottled master preparation into N
 * tipped arrows of that preparation. N is read from RunicArtRules on each use. matches checks the
 * grid, assemble builds the arrows from the bottle's first custom effect, and getRemainingItems
 * hands back a glass bottle for the potion. placementInfo, display and accepts describe the same
 * layout for recipe-book placement and previews.
 */
package dev.braritec.rpg.industry.mastery;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** Tips a configured number of ordinary arrows with one prepared bottle. */
public final class MasterArrowRecipe extends CustomRecipe {
	/**
	 * The recipe holds no data, so both codecs are units that yield a fresh instance.
	 */
	public static final RecipeSerializer<MasterArrowRecipe> SERIALIZER = new RecipeSerializer<>(
			MapCodec.unit(MasterArrowRecipe::new), StreamCodec.unit(new MasterArrowRecipe()));

	private ItemStack bottle(CraftingInput input) {
		// The first potion in the grid, or the empty stack when there is none; the empty stack has
		// no kind, so callers reject it.
		return input.items().stream().filter(stack -> stack.is(Items.POTION)).findFirst().orElse(ItemStack.EMPTY);
	}
	public boolean accepts(int slot, ItemStack stack) {
		// Slots below N take only arrows whose components equal a new arrow's, so tipped or
		// renamed arrows are refused; any later slot takes a potion of an arrow-capable,
		// convertible preparation. With N = 8, slots 0 to 7 hold arrows and slot 8 the bottle.
		if (slot < RunicArtRules.get().arrowsPerDose()) return stack.is(Items.ARROW)
				&& stack.getComponents().equals(new ItemStack(Items.ARROW).getComponents());
		MasterPreparations.Kind kind = MasterPreparations.kind(stack);
		return stack.is(Items.POTION) && kind != null && kind.arrow
				&& PreparationContainerRecipe.convertible(stack);
	}
	/**
	 * Not special, so the recipe shows in the recipe book, and unlocking it raises a notification.
	 */
	@Override public boolean isSpecial() { return false; }
	@Override public boolean showNotification() { return true; }
	@Override public CraftingBookCategory category() { return CraftingBookCategory.EQUIPMENT; }
	@Override public PlacementInfo placementInfo() {
		ArrayList<Ingredient> entries = new ArrayList<>();
		// Same order as accepts: N arrow entries followed by the potion.
		for (int i = 0; i < RunicArtRules.get().arrowsPerDose(); i++) entries.add(Ingredient.of(Items.ARROW));
		entries.add(Ingredient.of(Items.POTION));
		return PlacementInfo.create(entries);
	}
	@Override public List<RecipeDisplay> display() {
		ArrayList<RecipeDisplay> result = new ArrayList<>();
		// One preview per arrow-capable kind: N arrows and a dose bottle make N tipped arrows at a
		// crafting table.
		for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) {
			if (!kind.arrow) continue;
			ArrayList<SlotDisplay> ingredients = new ArrayList<>();
			for (int i = 0; i < RunicArtRules.get().arrowsPerDose(); i++)
				ingredients.add(new SlotDisplay.ItemSlotDisplay(Items.ARROW));
			ItemStack bottle = MasterPreparations.dose(kind, Items.POTION, 1);
			ingredients.add(new SlotDisplay.ItemStackSlotDisplay(new ItemStackTemplate(Items.POTION,
					bottle.getComponentsPatch())));
			ItemStack product = MasterPreparations.dose(kind, Items.TIPPED_ARROW, 1);
			product.setCount(RunicArtRules.get().arrowsPerDose());
			result.add(new ShapelessCraftingRecipeDisplay(ingredients,
					new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(product)),
					new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
		}
		return List.copyOf(result);
	}
	@Override public boolean matches(CraftingInput input, Level level) {
		List<ItemStack> filled = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
		// Exactly N+1 filled slots. With N plain arrows counted and a valid potion found, the
		// remaining slot has to be that bottle.
		if (filled.size() != RunicArtRules.get().arrowsPerDose() + 1) return false;
		ItemStack bottle = bottle(input); MasterPreparations.Kind kind = MasterPreparations.kind(bottle);
		return kind != null && kind.arrow && PreparationContainerRecipe.convertible(bottle)
				&& filled.stream().filter(stack -> stack.is(Items.ARROW)
					&& stack.getComponents().equals(new ItemStack(Items.ARROW).getComponents())).count()
				== RunicArtRules.get().arrowsPerDose();
	}
	@Override public ItemStack assemble(CraftingInput input) {
		ItemStack bottle = bottle(input); MasterPreparations.Kind kind = MasterPreparations.kind(bottle);
		// Returns nothing when the bottle is missing, not arrow-capable or not convertible.
		if (kind == null || !kind.arrow || !PreparationContainerRecipe.convertible(bottle)) return ItemStack.EMPTY;
		PotionContents source = bottle.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
		MobEffectInstance effect = source.customEffects().getFirst();
		// A bottle without a duration scale counts as scale 1.
		float durationScale = bottle.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1F);
		// The arrow effect lasts a quarter of the bottle's scaled duration, floored and held
		// between 5 and 192000 ticks: 3600 ticks at scale 1 gives 900, at scale 0.5 gives 450, and
		// 12 ticks gives the minimum of 5.
		MobEffectInstance half = new MobEffectInstance(effect.getEffect(),
				Math.clamp((int) Math.floor((double) effect.getDuration() * durationScale / 4.0), 5, 192000),
				effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon());
		// dose receives the amplifier plus one, so amplifier 0 passes 1.
		ItemStack result = MasterPreparations.dose(kind, Items.TIPPED_ARROW, effect.getAmplifier() + 1);
		// Drops the base potion and keeps only the shortened effect, along with the bottle's
		// custom colour and name.
		result.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(),
				source.customColor(), List.of(half), source.customName()));
		// The bottle's custom name and custom data carry over to the arrows.
		if (bottle.has(DataComponents.CUSTOM_NAME))
			result.set(DataComponents.CUSTOM_NAME, bottle.get(DataComponents.CUSTOM_NAME));
		if (bottle.has(DataComponents.CUSTOM_DATA))
			result.set(DataComponents.CUSTOM_DATA, bottle.get(DataComponents.CUSTOM_DATA));
		result.setCount(RunicArtRules.get().arrowsPerDose());
		return result;
	}
	@Override public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
		NonNullList<ItemStack> stacks = NonNullList.withSize(input.size(), ItemStack.EMPTY);
		for (int i = 0; i < input.size(); i++)
			if (input.getItem(i).is(Items.POTION)) stacks.set(i, new ItemStack(Items.GLASS_BOTTLE));
		return stacks;
	}
	@Override public RecipeSerializer<MasterArrowRecipe> getSerializer() { return SERIALIZER; }
}
