// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: how long an item takes to consume, how it animates and the effects it applies when consumed.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

public record Consumable(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    public boolean canConsume(LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null || !(entity instanceof Player player) || player.canEat(food.canAlwaysEat());
    }

    public InteractionResult startConsuming(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        if (!canConsume(entity, stack)) return InteractionResult.FAIL;
        // Use always starts here, even when consumeTicks() is 0, whereas Minecraft consumes the
        // item at once in that case without starting use.
        entity.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * Minecraft also plays the consume sounds and particles and awards the use statistic here;
     * this stub does none of these.
     */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) potion.onConsume(level, entity, stack, this);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
        if (!level.isClientSide()) for (ConsumeEffect effect : onConsumeEffects) effect.apply(level, stack, entity);
        stack.consume(1, entity);
        return stack;
    }
}
