/*
 * Reads a projectile's stored owner field directly, returning the EntityReference itself rather
 * than a resolved owner entity.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Projectile.class)
public interface ShipProjectileOwnerAccess {
    @Accessor("owner") EntityReference<Entity> forest$shipShotOwner();
}
