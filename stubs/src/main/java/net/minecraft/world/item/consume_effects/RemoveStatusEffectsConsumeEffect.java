// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect: removes some effects.
package net.minecraft.world.item.consume_effects;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Effects are held as a List here, while the game's record takes a HolderSet.
 */
public record RemoveStatusEffectsConsumeEffect(List<Holder<MobEffect>> effects) implements ConsumeEffect {
    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        boolean any = false;
        for (Holder<MobEffect> e : effects) any |= entity.removeEffect(e);
        return any;
    }
}
