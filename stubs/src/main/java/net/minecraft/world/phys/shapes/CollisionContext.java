// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: the entity (if any) a shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return entity == null ? empty() : new EntityCollisionContext(entity);
    }
}
