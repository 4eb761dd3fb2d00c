/*
 * Finds the player UUID to hold responsible for an entity or for damage. It walks from pets to
 * their owners and from projectiles to their shooters until it reaches a player or a known owner
 * id.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;

/** Resolves interaction attribution through ownable beings and traceable projectiles. */
public final class PermissionActors {
  public static UUID owner(Entity source) {
    Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    // Ownership chains are followed at most eight steps and never revisit an entity.
    for (int depth = 0; source != null && depth < 8 && seen.add(source); depth++) {
      if (source instanceof Player) return source.getUUID();
      // A mob-context owner is preferred over pet ownership; a null owner falls through to the
      // checks below.
      if (CreativeMobContexts.owned(source)) {
        UUID testOwner = CreativeMobContexts.owner(source);
        if (testOwner != null) return testOwner;
      }
      if (source instanceof OwnableEntity pet) {
        EntityReference<LivingEntity> reference = pet.getOwnerReference();
        if (reference == null) return null;
        LivingEntity resolved = pet.getOwner();
        // An owner that is not loaded still has a stored id, which is returned directly.
        if (resolved == null) return reference.getUUID();
        source = resolved;
      } else if (source instanceof TraceableEntity projectile) source = projectile.getOwner();
      else return null;
    }
    return null;
  }

  public static UUID owner(DamageSource source) {
    UUID actor = owner(source.getEntity());
    // The direct entity is tried only when the causing entity yields nothing, which includes a
    // null causing entity, since owner(null) returns null.
    return actor != null ? actor : owner(source.getDirectEntity());
  }

  private PermissionActors() {}
}
