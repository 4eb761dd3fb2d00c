/*
 * The Mixin framework generates both accessor bodies. They share the field name and differ only in
 * signature, so callers can replace the effect chained under an instance.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes the native hidden effect of an effect instance.
 */
@Mixin(MobEffectInstance.class)
public interface NativeEffectChainAccess {
    @Accessor("hiddenEffect")
    MobEffectInstance forest$hiddenEffect();

    @Accessor("hiddenEffect")
    void forest$hiddenEffect(MobEffectInstance value);
}
