/*
 * Blocks a server player from using a bucket on a block that FluidProtectionService does not
 * allow. The class extends Item only so it can reach Item's protected getPlayerPOVHitResult; the
 * private constructor exists just to satisfy that superclass and is never used.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.FluidProtectionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BucketItem.class)
abstract class BucketItemMixin extends Item {
    private BucketItemMixin(Item.Properties properties) {
        super(properties);
    }

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectManualBucket(
            Level level,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The client keeps vanilla behaviour; the server's FAIL decides the outcome.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        BucketItem bucket = (BucketItem) (Object) this;
        // Uses the same fluid-aware ray as vanilla bucket use, so the protected position matches
        // the block vanilla would act on.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, bucket.getFluidContext());
        // Misses and entity hits fall through to vanilla unchanged.
        if (hit.getType() == HitResult.Type.BLOCK
                && !FluidProtectionService.allowsManualBucket(serverPlayer, player.getItemInHand(hand), hit)) {
            // Setting a return value at the head cancels use, so no fluid is picked up or placed.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
