/*
 * Exposes the cube mob's private damage routine so other code can deliver a landing hit to a
 * chosen living target.
 */
package dev.braritec.rpg.mobai.life.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractCubeMob.class)
public interface AdventureCubeAccess {
    @Invoker("dealDamage")
    void forest$landingStrike(LivingEntity target);
}
