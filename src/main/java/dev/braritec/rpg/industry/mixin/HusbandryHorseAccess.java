/*
 * Exposes Horse's setVariantAndMarkings as forest$coat, so code that casts a Horse to this
 * interface can set its variant and markings in one call.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Markings;
import net.minecraft.world.entity.animal.equine.Variant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Horse.class)
public interface HusbandryHorseAccess {
    @Invoker("setVariantAndMarkings") void forest$coat(Variant variant, Markings markings);
}
