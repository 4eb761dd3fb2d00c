// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect: gives effects with a probability.
package net.minecraft.world.item.consume_effects;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects, float probability) implements ConsumeEffect {
    public ApplyStatusEffectsConsumeEffect(MobEffectInstance effect) {
        this(List.of(effect), 1.0F);
    }

    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        // The roll comes from ThreadLocalRandom here; Minecraft rolls with the entity's own
        // random.
        if (probability < 1.0F && ThreadLocalRandom.current().nextFloat() >= probability) return false;
        boolean any = false;
        for (MobEffectInstance e : effects) any |= entity.addEffect(new MobEffectInstance(e));
        return any;
    }
}
