/*
 * Registers the serializer for the starsteel smithing recipe exactly once and logs that it was
 * added.
 */
package dev.braritec.rpg.mineral;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.BraritecRpgMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class FantasyMineralRecipes {
	/**
	 * The recipe has no fields, so unit codecs suffice. The map codec builds a fresh recipe each
	 * time, while the stream codec always yields one shared instance.
	 */
	public static final RecipeSerializer<StarsteelSmithingRecipe> STARSTEEL_SMITHING =
			new RecipeSerializer<>(MapCodec.unit(StarsteelSmithingRecipe::new),
					StreamCodec.unit(new StarsteelSmithingRecipe()));
	private static boolean initialized;

	private FantasyMineralRecipes() {
	}

	public static synchronized void initialize() {
		if (initialized) return;
		initialized = true;
		Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, FantasyMineralContent.id("starsteel_smithing"),
				STARSTEEL_SMITHING);
		BraritecRpgMod.LOGGER.info("Tratamiento de acero estelar registrado en la mesa de herreria.");
	}
}
