/*
 * Changes eating and drinking for players. Food can be eaten even when hunger is full. On the
 * server, honey and milk restore thirst. Foods eaten with the eat animation are bracketed by
 * NutritionService: beginFood runs before vanilla applies the item, and a true result from
 * finishFood afterwards adds a small thirst gain.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.nutrition.NutritionService;
import dev.braritec.rpg.thirst.PlayerThirstService;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Consumable.class)
abstract class ConsumableMixin {
    @Inject(method = "canConsume", at = @At("HEAD"), cancellable = true)
    private void forest$eatAtFullHunger(
            LivingEntity entity,
            ItemStack stack,
            CallbackInfoReturnable<Boolean> result
    ) {
        // Only food items eaten by players are overridden; all other cases keep vanilla's answer.
        if (stack.has(DataComponents.FOOD) && entity instanceof Player player) {
            // canEat(true) ignores the hunger bar, so a full player may still eat.
            result.setReturnValue(player.canEat(true));
        }
    }

    @Inject(method = "onConsume", at = @At("HEAD"))
    private void braritecRpg$restoreThirstFromBasicDrinks(
            Level level,
            LivingEntity entity,
            ItemStack stack,
            CallbackInfoReturnable<ItemStack> cir
    ) {
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        Consumable consumable = (Consumable) (Object) this;
        // Runs before vanilla consumes the stack, so beginFood still sees the item being eaten.
        if (consumable.animation() == ItemUseAnimation.EAT && stack.has(DataComponents.FOOD)) {
            NutritionService.beginFood(player, stack);
        }
        if (stack.is(Items.HONEY_BOTTLE)) {
            PlayerThirstService.drinkHoney(player);
        } else if (stack.is(Items.MILK_BUCKET)) {
            PlayerThirstService.drinkMilk(player);
        }
    }

    @Inject(method = "onConsume", at = @At("RETURN"))
    private void braritecRpg$restoreTinyThirstFromFood(
            Level level,
            LivingEntity entity,
            ItemStack stack,
            CallbackInfoReturnable<ItemStack> cir
    ) {
        // finishFood runs at the return of every server-side player consume. Hydration follows
        // only when it returns true, which pairs this step with the beginFood call above.
        if (!level.isClientSide()
                && entity instanceof ServerPlayer player
                && NutritionService.finishFood(player)) {
            PlayerThirstService.hydrateFromFood(player);
        }
    }
}
