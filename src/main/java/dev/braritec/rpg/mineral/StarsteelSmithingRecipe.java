/*
 * Defines a template-free smithing recipe that reinforces a damageable or equippable item with
 * starsteel reinforcement, giving one reinforced copy. matches and assemble apply the same four
 * checks, and reinforcedCopy repeats the eligibility and already-reinforced checks, so an item is
 * reinforced at most once. The base ingredient is built by scanning every registered item's
 * default stack. The placement info lists an empty template slot followed by the base and the
 * addition.
 */
package dev.braritec.rpg.mineral;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleSmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

public final class StarsteelSmithingRecipe extends SimpleSmithingRecipe {
	public StarsteelSmithingRecipe() {
		super(new Recipe.CommonInfo(false));
	}

	@Override
	public boolean matches(SmithingRecipeInput input, Level level) {
		return input.template().isEmpty()
			&& input.addition().is(FantasyMineralContent.STARSTEEL_REINFORCEMENT)
			&& eligible(input.base())
			&& !MineralItemData.reinforced(input.base());
	}

	@Override
	public ItemStack assemble(SmithingRecipeInput input) {
		// Returns EMPTY whenever the inputs fail the checks, so assemble on unmatched input gives
		// nothing.
		return input.template().isEmpty()
			&& input.addition().is(FantasyMineralContent.STARSTEEL_REINFORCEMENT)
			&& eligible(input.base())
			&& !MineralItemData.reinforced(input.base())
			? reinforcedCopy(input.base()) : ItemStack.EMPTY;
	}

	@Override
	public Optional<Ingredient> templateIngredient() {
		return Optional.empty();
	}

	@Override
	public Ingredient baseIngredient() {
		// Eligibility is judged on each item's default stack, so only items damageable or
		// equippable by default appear here.
		return Ingredient.of(BuiltInRegistries.ITEM.stream()
			.filter(item -> eligible(item.getDefaultInstance())));
	}

	@Override
	public Optional<Ingredient> additionIngredient() {
		return Optional.of(Ingredient.of(FantasyMineralContent.STARSTEEL_REINFORCEMENT));
	}

	@Override
	public RecipeSerializer<? extends SimpleSmithingRecipe> getSerializer() {
		return FantasyMineralRecipes.STARSTEEL_SMITHING;
	}

	@Override
	protected PlacementInfo createPlacementInfo() {
		var base = baseIngredient();
		// orElseThrow cannot fail, because additionIngredient always returns a present value.
		var addition = additionIngredient().orElseThrow();
		return PlacementInfo.createFromOptionals(List.of(
			Optional.empty(), Optional.of(base), Optional.of(addition)
		));
	}

	static boolean eligible(ItemStack stack) {
		// Either durability or an equippable component qualifies; empty stacks never do.
		return !stack.isEmpty() && (stack.isDamageableItem()
			|| stack.has(DataComponents.EQUIPPABLE));
	}

	static ItemStack reinforcedCopy(ItemStack base) {
		if (!eligible(base) || MineralItemData.reinforced(base)) {
			return ItemStack.EMPTY;
		}
		// The count is forced to 1, so a stacked base gives a single reinforced item.
		ItemStack result = base.copyWithCount(1);
		MineralItemData.reinforce(result);
		return result;
	}
}
