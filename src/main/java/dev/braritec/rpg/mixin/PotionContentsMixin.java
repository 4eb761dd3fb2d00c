/*
 * Hooks the end of PotionContents.onConsume to feed the thirst system: once a potion item has been
 * consumed, a server-side player gets PlayerThirstService.drinkWater for plain water contents and
 * drinkPotion for any other contents.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.thirst.PlayerThirstService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PotionContents.class)
abstract class PotionContentsMixin {

    @Inject(method = "onConsume", at = @At("RETURN"))
    private void braritecRpg$restoreThirstAfterWater(
            Level level, LivingEntity entity, ItemStack stack, Consumable consumable, CallbackInfo ci) {
        PotionContents contents = (PotionContents) (Object) this;
        // Skips the client side, non-player entities and any stack that is not Items.POTION, so
        // thirst changes only on the server and only for a drunk potion bottle.
        if (level.isClientSide() || !(entity instanceof ServerPlayer player) || !stack.is(Items.POTION)) {
            return;
        }
        if (contents.is(Potions.WATER)) {
            PlayerThirstService.drinkWater(player);
        } else {
            PlayerThirstService.drinkPotion(player);
        }
    }
}
