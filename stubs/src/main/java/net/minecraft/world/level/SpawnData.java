// Stand-in for Minecraft's net.minecraft.world.level.SpawnData: the saved entity a spawner makes.
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn) {
    public SpawnData() {
        this(new CompoundTag());
    }

    public CompoundTag getEntityToSpawn() {
        return entityToSpawn;
    }
}
