/*
 * Lets the refuge and bond systems take over a player's server-side item use before vanilla
 * handles it. Using an item on a block goes to RefugeService first, and using an item in the air
 * goes to BondService. Whenever either one claims the action, the vanilla handling is skipped.
 */
package dev.braritec.rpg.companion.bond.mixin;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.pets.RefugeService;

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

@Mixin(value = ServerPlayerGameMode.class, priority = 2000)
abstract class BondUseMixin {
    /**
     * The refuge decides both whether to intercept and which result the client gets, for example a
     * failure or a success.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$refuge(
            final ServerPlayer player,
            final Level level,
            final ItemStack stack,
            final InteractionHand hand,
            final BlockHitResult hit,
            final CallbackInfoReturnable<InteractionResult> cir
    ) {
        // A non-null result means the refuge handled the block use
        final InteractionResult result = RefugeService.block(player, stack, hand, hit);
        if (result != null) {
            cir.setReturnValue(result);
        }
    }

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void forest$use(
            final ServerPlayer player,
            final Level level,
            final ItemStack stack,
            final InteractionHand hand,
            final CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (BondService.useItem(player, hand)) {
            cir.setReturnValue(InteractionResult.SUCCESS_SERVER);
        }
    }
}
