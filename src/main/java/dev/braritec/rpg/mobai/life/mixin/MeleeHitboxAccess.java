/*
 * Invoker interface that exposes LivingEntity's getHitbox as forest$attackHitbox, so code outside
 * the class can read that box.
 */
package dev.braritec.rpg.mobai.life.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface MeleeHitboxAccess {
    @Invoker("getHitbox") AABB forest$attackHitbox();
}
