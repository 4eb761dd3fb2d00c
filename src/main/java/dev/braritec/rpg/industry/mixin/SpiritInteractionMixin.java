/*
 * Filters the server-side block-breaking and item-use paths of a player. Astral and spirit
 * handlers get first claim on using an item against a block. After them, levels managed by
 * SpiritWorld forbid breaking blocks, placing blocks, using buckets and the transport items. In
 * levels that SpiritWorld does not manage, only the two runtimes can change the outcome.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;
import dev.braritec.rpg.industry.spirit.SpiritWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class SpiritInteractionMixin {
    @Shadow protected ServerPlayer player;
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$preparedOnly(BlockPos at, CallbackInfoReturnable<Boolean> ci) {
        // In a managed level, breaking always reports failure, so nothing can be mined there.
        if (SpiritWorld.managed(player.level())) ci.setReturnValue(false);
    }
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$frame(ServerPlayer serverPlayer, Level level, ItemStack held, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> ci) {
        // The order matters. AstralRuntime is asked first, then SpiritRuntime, and the first
        // non-null answer wins and stops the rest.
        var astral = AstralRuntime.use(serverPlayer, held, hand);
        if (astral != null) { ci.setReturnValue(astral); return; }
        var result = SpiritRuntime.block(serverPlayer, held, hand, hit);
        if (result != null) { ci.setReturnValue(result); return; }
        // In a managed level, block and bucket items get FAIL. Any other item gets PASS, which
        // still cancels vanilla's use-on-block handling.
        if (SpiritWorld.managed(level)) ci.setReturnValue(held.getItem() instanceof BlockItem || held.getItem() instanceof BucketItem ? InteractionResult.FAIL : InteractionResult.PASS);
    }
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void forest$noUnpreparedTransport(ServerPlayer serverPlayer, Level level, ItemStack held, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        // Covers using an item in the air. In managed levels, ender pearls, chorus fruit, buckets
        // and block items fail outright; everything else falls through to vanilla.
        if (SpiritWorld.managed(level) && (held.is(Items.ENDER_PEARL) || held.is(Items.CHORUS_FRUIT) || held.getItem() instanceof BucketItem || held.getItem() instanceof BlockItem)) ci.setReturnValue(InteractionResult.FAIL);
    }
}
