/*
 * Registers the utility content: a block and a block item for every route-tile id, one crafting
 * serializer per UtilityCraftRecipe kind, and the two brewing serializers.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;

public final class UtilityContent {
    /**
     * Each BlockItem wraps the block returned just before it, so blocks must be registered first.
     * Crafting serializer names are utility_ plus the lower-cased kind name, for example
     * utility_glow.
     */
    public static void fabric(){ for (String id : ResinRouteTile.IDS){ ResinRouteTile block = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(id), new ResinRouteTile(id)); Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(id), new BlockItem(block, IndustryCatalog.properties(id).useBlockDescriptionPrefix())); } for (UtilityCraftRecipe.Kind kind : UtilityCraftRecipe.Kind.values()) Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IndustryCatalog.id("utility_" + kind.name().toLowerCase(Locale.ROOT)), UtilityCraftRecipe.SERIALIZERS.get(kind)); Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IndustryCatalog.id("utility_poison"), UtilityBrewingRecipe.POTATO); Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, IndustryCatalog.id("utility_mundane"), UtilityBrewingRecipe.RECOVERY); }
    private UtilityContent(){}
}
