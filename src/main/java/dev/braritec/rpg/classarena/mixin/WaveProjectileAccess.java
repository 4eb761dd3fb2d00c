/*
 * Gives read access to a Projectile's private owner field through a Mixin-generated accessor,
 * returning the stored EntityReference rather than a resolved entity.
 */
package dev.braritec.rpg.classarena.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Projectile.class)
public interface WaveProjectileAccess {
    @Accessor("owner")
    EntityReference<Entity> forestWaveOwner();
}
