// Stand-in for Minecraft's net.minecraft.world.entity.EntityProcessor: a step applied to each entity loaded from saved data.
package net.minecraft.world.entity;

@FunctionalInterface
public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    Entity process(Entity entity);
}
