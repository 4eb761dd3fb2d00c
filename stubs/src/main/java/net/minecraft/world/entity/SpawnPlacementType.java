// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementType: where a mob may be placed when it spawns.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
