// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData: an interface entities implement.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
