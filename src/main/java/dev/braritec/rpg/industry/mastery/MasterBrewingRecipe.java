/*
 * Brewing-stand recipe, one per preparation kind: an awkward potion with no custom effects plus
 * the kind's ingredient becomes a single bottle of that preparation. Each kind has its own
 * serializer, so the kind follows from which serializer reads the recipe, and the recipe carries
 * no other data.
 */
package dev.braritec.rpg.industry.mastery;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.predicates.PotionsPredicate;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Brews an awkward potion with each kind's ingredient into that kind's preparation. */
public final class MasterBrewingRecipe extends BrewingRecipe {
	public static final Map<MasterPreparations.Kind, RecipeSerializer<BrewingRecipe>> SERIALIZERS = new EnumMap<>(MasterPreparations.Kind.class);
	static {
		for (MasterPreparations.Kind kind : MasterPreparations.Kind.values())
			SERIALIZERS.put(kind, new RecipeSerializer<>(MapCodec.unit(() -> new MasterBrewingRecipe(kind)),
					StreamCodec.unit(false).map(skip -> new MasterBrewingRecipe(kind), skip -> false)));
	}
	public final MasterPreparations.Kind kind;
	public MasterBrewingRecipe(MasterPreparations.Kind kind) {
		// The parent receives an awkward-potion input, the kind's ingredient and the preparation
		// template as its result.
		super(PotionIngredient.of(Items.POTION, PotionsPredicate.ofPotion(Potions.AWKWARD)),
				PotionIngredient.of(kind.ingredient), MasterPreparations.template(kind, Items.POTION, 1));
		this.kind = kind;
	}
	public boolean matches(BrewingInput input) {
		PotionContents contents = input.getItem(0).getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
		// Bottles that carry custom effects are refused even when their base potion is awkward.
		return input.getItem(0).is(Items.POTION) && contents.is(Potions.AWKWARD)
				&& contents.customEffects().isEmpty() && input.getItem(1).is(kind.ingredient);
	}
	@Override public boolean matches(BrewingInput input, Level level) { return matches(input); }
	@Override public ItemStack assemble(BrewingInput input) {
		// Copies the input bottle with its count forced to 1, so its other components stay on the
		// result.
		ItemStack stack = input.getItem(0).copyWithCount(1);
		ItemStack source = MasterPreparations.dose(kind, Items.POTION, 1);
		stack.set(DataComponents.POTION_CONTENTS, source.get(DataComponents.POTION_CONTENTS));
		// Resets the duration scale to 1, which is the factor the arrow recipe later applies to
		// this bottle's duration.
		stack.set(DataComponents.POTION_DURATION_SCALE, 1F);
		return stack;
	}
	@Override public RecipeSerializer<BrewingRecipe> getSerializer() { return SERIALIZERS.get(kind); }
}
