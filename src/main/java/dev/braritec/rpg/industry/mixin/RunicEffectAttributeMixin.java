/*
 * Replaces the attribute modifier that vanilla effects build for amplifier 2 and above. Instead of
 * scaling the base amount linearly, it uses a logarithmic scale. The replacement keeps the same id
 * and operation. Modifiers from other namespaces, and amplifiers 0 and 1, keep the vanilla result.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * From amplifier 2 upward, vanilla effect attribute modifiers scale
 * logarithmically instead of linearly. Non-additive modifiers are kept at or
 * above -0.85.
 */
@Mixin(targets = "net.minecraft.world.effect.MobEffect$AttributeTemplate")
abstract class RunicEffectAttributeMixin {
    @Shadow @Final private Identifier id;
    @Shadow @Final private double amount;
    @Shadow @Final private AttributeModifier.Operation operation;

    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private void forest$highAttribute(int amplifier, CallbackInfoReturnable<AttributeModifier> cir) {
        // Amplifiers below 2 and modifiers that are not from the minecraft namespace fall through
        // to vanilla create.
        if (amplifier < 2 || !id.getNamespace().equals("minecraft")) return;

        // Amplifier 2 gives a scale of 2 + ln(2) * 0.8, which is about 2.55. The amplifier is
        // clamped at 49, which gives 2 + ln(49) * 0.8, about 5.11. Every amplifier above 49
        // therefore gets the same scale.
        double scale = 2.0 + Math.log1p(Math.min(49, amplifier) - 1) * 0.8;
        double value = amount * scale;
        // For multiplier operations the value is floored at -0.85, so a strong negative effect
        // cannot reach -1 and cancel the attribute completely. Additive values stay unbounded.
        if (operation != AttributeModifier.Operation.ADD_VALUE) value = Math.max(-0.85, value);
        cir.setReturnValue(new AttributeModifier(id, value, operation));
    }
}
