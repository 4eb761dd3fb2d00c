/*
 * Registers the code lock module item under the braritec_rpg namespace and, once initialize
 * runs, adds it to the vanilla tools and utilities creative tab. The item is created when the
 * class is initialized, while initialize only adds the tab entry.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class CodeLockItems {
    private static final ResourceKey<CreativeModeTab> TOOLS = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("tools_and_utilities"));
    /**
     * Registered as soon as this class is initialized, with a maximum stack of 16.
     */
    public static final Item CODE_LOCK_MODULE = register("code_lock_module", 16);

    private static boolean initialized;

    private CodeLockItems() {
    }

    /**
     * Synchronized together with the flag, so the tab listener is added only once even if
     * initialize is called again.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(TOOLS)
                .register(entries -> entries.accept(CODE_LOCK_MODULE));
        BraritecRpgMod.LOGGER.info("Modulo fisico CODE LOCK registrado para faros y puertas.");
    }

    private static Item register(String path, int stackSize) {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        // The same key is set on the item properties and used to register the item, so the item's
        // id always matches its registry entry.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key).stacksTo(stackSize)));
    }
}
