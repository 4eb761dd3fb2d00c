// Stand-in for Minecraft's net.minecraft.world.entity.TraceableEntity: an entity that knows the entity that caused it.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
