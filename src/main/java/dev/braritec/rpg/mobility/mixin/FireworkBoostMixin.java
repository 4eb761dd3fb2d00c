/*
 * Gates and charges elytra rocket boosts. The HEAD hook acts only while the player is gliding with
 * an elytra. It fails the use when the shared rocket cooldown is running, or when the elytra
 * cannot pay the wear, in which case it tells server players the required durability. If vanilla
 * reaches the rocket's consume call, the second hook charges durability and starts the cooldown on
 * the server. Outside gliding, neither hook does anything.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireworkRocketItem.class)
abstract class FireworkBoostMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void forest$checkBoost(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> ci) {
        if (!player.isFallFlying() || !AerialMobilityRules.hasWings(player)) return;
        ItemStack rocket = player.getItemInHand(hand);
        // The cooldown lookup goes through getCooldownGroup, so RocketCooldownGroupMixin turns
        // this into a check of the shared BOOST group for any rocket.
        if (player.getCooldowns().isOnCooldown(rocket)) {
            ci.setReturnValue(InteractionResult.FAIL);
        } else if (!AerialMobilityRules.canPay(player, rocket)) {
            // Only server players receive the message, shown in the action bar with the wear cost
            // as its argument. Both sides still return FAIL.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(Component.translatable(
                    "message.braritec_rpg.elytra_boost_worn", AerialMobilityRules.boostWear(rocket)), true);
            }
            ci.setReturnValue(InteractionResult.FAIL);
        }
    }

    /** Charges the boost just before vanilla consumes the rocket. */
    @Inject(method = "use", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/item/ItemStack;consume(ILnet/minecraft/world/entity/LivingEntity;)V"
    ))
    private void forest$chargeSuccessfulBoost(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> ci) {
        // The gliding and elytra conditions are rechecked, so only boosts the HEAD hook would
        // allow are charged. The ServerLevel test keeps wear and cooldown application on the
        // server side.
        if (level instanceof ServerLevel && player.isFallFlying() && AerialMobilityRules.hasWings(player)) {
            // The rocket is read before consume runs, so boostWear still sees its fireworks data
            // even when this is the last rocket in the stack.
            AerialMobilityRules.payForBoost(player, player.getItemInHand(hand));
        }
    }
}
