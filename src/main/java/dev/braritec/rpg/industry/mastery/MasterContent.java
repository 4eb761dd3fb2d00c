/*
 * Registers the mastery content: one mob effect per preparation kind, one brewing serializer per
 * kind under "brew_" plus its id, one serializer per container-recipe kind, and the master arrow
 * serializer. The raw casts let serializers typed for a base recipe class go into the serializer
 * registry.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class MasterContent {
	public static void fabric() {
		for (MasterPreparations.Kind kind : MasterPreparations.Kind.values())
			Registry.register(BuiltInRegistries.MOB_EFFECT, IndustryCatalog.id(kind.id),
					new MasterPreparationEffect(kind));
		for (MasterPreparations.Kind kind : MasterPreparations.Kind.values())
			Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IndustryCatalog.id("brew_" + kind.id),
					(RecipeSerializer) MasterBrewingRecipe.SERIALIZERS.get(kind));
		for (PreparationContainerRecipe.Kind kind : PreparationContainerRecipe.Kind.values())
			Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IndustryCatalog.id(kind.id),
					(RecipeSerializer) PreparationContainerRecipe.SERIALIZERS.get(kind));
		Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
				IndustryCatalog.id("master_arrows"), MasterArrowRecipe.SERIALIZER);
	}

	private MasterContent() {}
}
