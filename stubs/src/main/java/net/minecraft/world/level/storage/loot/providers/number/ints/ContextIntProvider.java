// Stand-in for Minecraft's context int providers: an int worked out from a loot context.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface ContextIntProvider {
    int get(LootContext context, int fallback);
}
