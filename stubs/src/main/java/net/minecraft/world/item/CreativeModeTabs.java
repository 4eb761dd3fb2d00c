// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: the vanilla creative tabs, registered under their keys, and the building of their contents.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = key("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    /** The parameters the tabs were last built for; null until the first build. */
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    static {
        // The game registers its tabs at bootstrap; the stand-in's have no items of their own.
        for (ResourceKey<CreativeModeTab> key : List.of(BUILDING_BLOCKS, COLORED_BLOCKS, NATURAL_BLOCKS, FUNCTIONAL_BLOCKS, REDSTONE_BLOCKS,
                TOOLS_AND_UTILITIES, COMBAT, FOOD_AND_DRINKS, INGREDIENTS, SPAWN_EGGS)) {
            if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(key))
                Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab(Component.translatable("itemGroup." + key.identifier().getPath())));
        }
    }

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(id));
    }

    /** Builds the tabs' contents when the parameters differ from those they were last built for; true when it built them. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        if (parameters.equals(cachedParameters)) return false;
        cachedParameters = parameters;
        buildAllTabContents(parameters);
        return true;
    }

    /** Builds every registered tab's contents for the given parameters. */
    public static void buildAllTabContents(CreativeModeTab.ItemDisplayParameters parameters) {
        BuiltInRegistries.CREATIVE_MODE_TAB.stream().forEach(tab -> tab.buildContents(parameters));
    }
}
