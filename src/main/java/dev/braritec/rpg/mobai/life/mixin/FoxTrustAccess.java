/*
 * Exposes the fox's private source of trusted entities as a stream of references, for code that
 * must know whom a fox trusts.
 */
package dev.braritec.rpg.mobai.life.mixin;

import java.util.stream.Stream;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fox.Fox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Fox.class)
public interface FoxTrustAccess {
    @Invoker("getTrustedEntities")
    Stream<EntityReference<LivingEntity>> forest$trusted();
}
