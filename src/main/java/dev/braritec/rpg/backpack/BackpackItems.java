/*
 * Registers the backpack item in the item registry as soon as this class loads. Calling initialize
 * then adds it to the vanilla tools and utilities creative tab.
 */
package dev.braritec.rpg.backpack;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BackpackItems {
    public static final Identifier BACKPACK_ID = Identifier.fromNamespaceAndPath(
            "braritec_rpg",
            "backpack"
    );
    public static final ResourceKey<Item> BACKPACK_KEY = ResourceKey.create(Registries.ITEM, BACKPACK_ID);
    private static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("tools_and_utilities")
    );

    public static final BackpackItem BACKPACK = Registry.register(
            BuiltInRegistries.ITEM,
            BACKPACK_KEY,
            new BackpackItem(new Item.Properties().setId(BACKPACK_KEY).stacksTo(1))
    );

    private static boolean initialized;

    private BackpackItems() {
    }

    public static void initialize() {
        // Repeated calls return early, so the tab listener is registered just once.
        if (initialized) {
            return;
        }

        initialized = true;
        // Runs whenever that tab's entries are built, adding the backpack to them.
        CreativeModeTabEvents.modifyOutputEvent(TOOLS_AND_UTILITIES).register(entries -> entries.accept(BACKPACK));
    }
}
