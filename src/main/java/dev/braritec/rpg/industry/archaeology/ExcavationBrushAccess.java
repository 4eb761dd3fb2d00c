/*
 * Gives access to an archaeology loot table key held by the implementing object.
 */
package dev.braritec.rpg.industry.archaeology;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public interface ExcavationBrushAccess {
    ResourceKey<LootTable> forest$archaeologyLoot();
}
