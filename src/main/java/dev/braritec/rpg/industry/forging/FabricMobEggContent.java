/*
 * Registers one spawn-egg item per MobEggCatalog entry, lists those items in the vanilla spawn-egg
 * creative tab in catalog order, and calls MobEggCatalog.dispensers() each time a server finishes
 * starting.
 */
package dev.braritec.rpg.industry.forging;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;

public final class FabricMobEggContent {
    public static void initialize() {
        for (var entry : MobEggCatalog.ALL) {
            Registry.register(BuiltInRegistries.ITEM, entry.eggId(), entry.create());
        }
        // The tab listener looks each egg up by its id, so it depends on the registration loop
        // above having already run.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS)
                .register(entries -> {
                    for (var entry : MobEggCatalog.ALL) {
                        entries.accept(BuiltInRegistries.ITEM.getValue(entry.eggId()));
                    }
                });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> MobEggCatalog.dispensers());
    }

    private FabricMobEggContent() {
    }
}
