// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: an entity with an owner it can resolve.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    Level level();

    default LivingEntity getOwner() {
        EntityReference<LivingEntity> reference = getOwnerReference();
        return reference == null ? null : reference.getEntity(level(), LivingEntity.class);
    }

    default LivingEntity getRootOwner() {
        java.util.Set<Object> seen = new java.util.HashSet<>();
        LivingEntity owner = getOwner();
        seen.add(this);
        // On an owner cycle this returns the repeated owner; the game returns null.
        while (owner instanceof OwnableEntity ownable && seen.add(owner)) {
            LivingEntity next = ownable.getOwner();
            if (next == null) break;
            owner = next;
        }
        return owner;
    }
}
