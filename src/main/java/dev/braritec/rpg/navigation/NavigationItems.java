/*
 * Registers the cartographer's atlas item under its identifier when the class loads, and once
 * initialize runs, adds it to the vanilla tools and utilities creative tab.
 */
package dev.braritec.rpg.navigation;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class NavigationItems {
    private static final ResourceKey<CreativeModeTab> TOOLS =
        ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("tools_and_utilities")
        );
    public static final Identifier ATLAS_ID = Identifier.fromNamespaceAndPath(
        "braritec_rpg",
        "cartographers_atlas"
    );
    private static final ResourceKey<Item> ATLAS_KEY =
        ResourceKey.create(Registries.ITEM, ATLAS_ID);
    /**
     * Registration runs in the static initializer, so the first use of this class registers the
     * item; the same key is set on the properties and the stack size is one.
     */
    public static final Item CARTOGRAPHERS_ATLAS = Registry.register(
        BuiltInRegistries.ITEM,
        ATLAS_KEY,
        new CartographersAtlasItem(new Item.Properties().setId(ATLAS_KEY).stacksTo(1))
    );

    private static boolean initialized;

    private NavigationItems() {
    }

    /**
     * Repeated calls return early, so the tab listener is registered once and the atlas appears in
     * the tab once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(TOOLS).register(entries ->
            entries.accept(CARTOGRAPHERS_ATLAS)
        );
    }
}
