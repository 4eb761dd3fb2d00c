// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity: an entity that holds a container and may carry a loot table.
package net.minecraft.world.entity.vehicle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public interface ContainerEntity {
    default ResourceKey<LootTable> getContainerLootTable() {
        return null;
    }
}
