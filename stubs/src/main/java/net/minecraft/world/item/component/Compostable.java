// Stand-in for Minecraft's compostable item component: how many composter layers an item adds.
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public record Compostable(ContextIntProvider layers) {
}
