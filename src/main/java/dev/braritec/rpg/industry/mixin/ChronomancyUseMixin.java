/*
 * Gives Chronomancy the first say over a player's use of an item on a block. A non-null result
 * from Chronomancy.use cancels the normal handling and is returned as is, while null lets the
 * normal handling run.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.Chronomancy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Deja que la cronomancia resuelva el uso sobre un bloque antes que el comportamiento normal. */
@Mixin(ServerPlayerGameMode.class)
abstract class ChronomancyUseMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$clockFocus(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> ci) {
        // Uses aimed at a level other than the player's current one skip chronomancy and go
        // straight to normal handling.
        if (level != player.level()) return;
        InteractionResult result = Chronomancy.use(player, stack, hand, hit);
        if (result != null) ci.setReturnValue(result);
    }
}
