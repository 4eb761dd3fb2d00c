// Stand-in for Minecraft's net.minecraft.world.item.component.DeathProtection: totem-like protection from death with its effects.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record DeathProtection(List<ConsumeEffect> deathEffects) {
    public void applyEffects(ItemStack stack, LivingEntity entity) {
        for (ConsumeEffect effect : deathEffects) effect.apply(entity.level(), stack, entity);
    }
}
