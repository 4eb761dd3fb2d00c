/*
 * Registers the companion whistle, an item that stacks to one, and adds it to the vanilla tools
 * and utilities creative tab. initialize is guarded by a flag, so repeated calls add the tab entry
 * only once.
 */
package dev.braritec.rpg.companion;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/** Registers the companion whistle item. */
public final class CompanionItems {
    private static final ResourceKey<CreativeModeTab> TOOLS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("tools_and_utilities"));
    public static final Identifier WHISTLE_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "companion_whistle");
    private static final ResourceKey<Item> WHISTLE_KEY = ResourceKey.create(Registries.ITEM, WHISTLE_ID);
    /**
     * Registration runs during static initialization, so it happens on the first use of this class
     * even if initialize is never called.
     */
    public static final Item WHISTLE = Registry.register(BuiltInRegistries.ITEM, WHISTLE_KEY,
            new CompanionWhistleItem(new Item.Properties().setId(WHISTLE_KEY).stacksTo(1)));
    private static boolean initialized;

    private CompanionItems() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(TOOLS).register(entries -> entries.accept(WHISTLE));
    }
}
