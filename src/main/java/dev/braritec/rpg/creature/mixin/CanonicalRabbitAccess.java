/*
 * Makes Rabbit's private setVariant callable on any rabbit cast to this interface, so a specific
 * variant can be assigned.
 */
package dev.braritec.rpg.creature.mixin;

import net.minecraft.world.entity.animal.rabbit.Rabbit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Narrow access to Rabbit's exact writer; no rabbit AI is replaced. */
@Mixin(Rabbit.class)
public interface CanonicalRabbitAccess {
    @Invoker("setVariant")
    void forest$variant(Rabbit.Variant variant);
}
