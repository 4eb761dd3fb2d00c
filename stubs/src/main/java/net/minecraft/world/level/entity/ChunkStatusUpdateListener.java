// Stand-in for Minecraft's net.minecraft.world.level.entity.ChunkStatusUpdateListener: told when a chunk's status changes.
package net.minecraft.world.level.entity;

public interface ChunkStatusUpdateListener {
}
