// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.RegionStorageInfo: which level and kind a region folder holds.
package net.minecraft.world.level.chunk.storage;

public record RegionStorageInfo(String level, Object dimension, String type) {
}
