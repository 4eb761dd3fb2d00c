/*
 * Offers every item-on-block use by a server player to BotanyInteractions.brush first. A non-null
 * result replaces vanilla handling entirely, and null falls through to vanilla useItemOn.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.botany.BotanyInteractions;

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

@Mixin(ServerPlayerGameMode.class)
abstract class BotanyBrushMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$brush(
        ServerPlayer player,
        Level level,
        ItemStack stack,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> ci
    ) {
        // This is called for every stack and hand, so brush itself must return null for uses it
        // does not handle.
        InteractionResult result = BotanyInteractions.brush(player, stack, hit);
        // Returning here means vanilla never sees the click.
        if (result != null) ci.setReturnValue(result);
    }
}
