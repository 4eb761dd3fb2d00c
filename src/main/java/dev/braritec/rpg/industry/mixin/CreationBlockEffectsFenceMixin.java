/*
 * Blocks block-state behaviour at positions that CreationActivation.fenced reports on a server
 * level. Each hook runs at HEAD and cancels, so the vanilla body never runs there. The blocked
 * behaviours are explosion handling and drops, placement callbacks, scheduled and random ticks,
 * neighbour updates, block events, entity contact and projectile hits. Only the explosion and tick
 * hooks receive a ServerLevel directly. The others check whether the level is a ServerLevel first,
 * so client-side levels always run vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.building.community.CreationActivation;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class CreationBlockEffectsFenceMixin {
    /**
     * Cancelling skips the block's own explosion reaction, and the drops consumer is never called
     * for this position.
     */
    @Inject(method = "onExplosionHit", at = @At("HEAD"), cancellable = true)
    private void forest$noPendingDrops(
        final ServerLevel level,
        final BlockPos pos,
        final Explosion explosion,
        final BiConsumer<ItemStack, BlockPos> drops,
        final CallbackInfo ci
    ) { if (CreationActivation.fenced(level, pos)) ci.cancel(); }

    /**
     * Only the block's own placement callback is skipped; the block state is still set by the
     * caller.
     */
    @Inject(method = "onPlace", at = @At("HEAD"), cancellable = true)
    private void forest$afterDurablePlacement(
        final Level world,
        final BlockPos pos,
        final BlockState before,
        final boolean moved,
        final CallbackInfo ci
    ) { if (world instanceof ServerLevel level && CreationActivation.fenced(level, pos)) ci.cancel(); }

    /**
     * tick and randomTick share one signature, so a single handler fences both.
     */
    @Inject(method = { "tick", "randomTick" }, at = @At("HEAD"), cancellable = true)
    private void forest$noPendingScheduledWork(final ServerLevel level, final BlockPos pos, final RandomSource random, final CallbackInfo ci) {
        if (CreationActivation.fenced(level, pos)) ci.cancel();
    }

    @Inject(method = "handleNeighborChanged", at = @At("HEAD"), cancellable = true)
    private void forest$noPendingSignal(
        final Level world,
        final BlockPos pos,
        final Block source,
        final Orientation orientation,
        final boolean moved,
        final CallbackInfo ci
    ) { if (world instanceof ServerLevel level && CreationActivation.fenced(level, pos)) ci.cancel(); }

    /**
     * Returning false reports the block event as unhandled instead of running it.
     */
    @Inject(method = "triggerEvent", at = @At("HEAD"), cancellable = true)
    private void forest$noPendingEvent(final Level world, final BlockPos pos, final int type, final int data, final CallbackInfoReturnable<Boolean> ci) {
        if (world instanceof ServerLevel level && CreationActivation.fenced(level, pos)) ci.setReturnValue(false);
    }

    /**
     * Stops inside-block effects on entities touching a fenced block.
     */
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void forest$noPendingContact(final Level world, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier effects, final boolean precise, final CallbackInfo ci) {
        if (world instanceof ServerLevel level && CreationActivation.fenced(level, pos)) ci.cancel();
    }

    /**
     * Checks the block that was hit, not the projectile's position.
     */
    @Inject(method = "onProjectileHit", at = @At("HEAD"), cancellable = true)
    private void forest$noPendingIgnition(final Level world, final BlockState state, final BlockHitResult hit, final Projectile projectile, final CallbackInfo ci) {
        if (world instanceof ServerLevel level && CreationActivation.fenced(level, hit.getBlockPos())) ci.cancel();
    }
}
