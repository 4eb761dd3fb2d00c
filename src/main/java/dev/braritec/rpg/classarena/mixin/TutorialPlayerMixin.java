/*
 * Tells the tutorial which item a player finished consuming, and also vetoes teleports and stat
 * awards. The two completeUsingItem hooks share forest$tutorialConsumed: HEAD copies the use item
 * and RETURN reports it to TutorialService if the player is tutorial-isolated, then clears it. The
 * teleport and stat hooks each ask TutorialService on their own.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class TutorialPlayerMixin {
    @Unique private ItemStack forest$tutorialConsumed = ItemStack.EMPTY;

    @Inject(method = "completeUsingItem", at = @At("HEAD"))
    private void capture(CallbackInfo ci) {
        // A copy is taken because consumption shrinks the live stack. A single apple, for example,
        // is empty by RETURN and would not be reported.
        forest$tutorialConsumed = ((ServerPlayer) (Object) this).getUseItem().copy();
    }

    @Inject(method = "completeUsingItem", at = @At("RETURN"))
    private void consumed(CallbackInfo ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        if (!forest$tutorialConsumed.isEmpty() && TutorialService.isolated(p))
            TutorialService.consumed(p, forest$tutorialConsumed);
        // Cleared on every return, isolated or not, so a later completion cannot report a stale
        // stack.
        forest$tutorialConsumed = ItemStack.EMPTY;
    }

    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z",
            at = @At("HEAD"), cancellable = true)
    private void teleport(ServerLevel level, double x, double y, double z, Set<Relative> relative,
            float yaw, float pitch, boolean camera, CallbackInfoReturnable<Boolean> ci) {
        // A refused teleport returns false and leaves the player where they are.
        if (!TutorialService.teleportAllowed((ServerPlayer) (Object) this, level, x, y, z))
            ci.setReturnValue(false);
    }

    @Inject(method = "awardStat", at = @At("HEAD"), cancellable = true)
    private void stats(Stat<?> stat, int n, CallbackInfo ci) {
        // Players the tutorial marks as borrowed are awarded no statistics at all.
        if (TutorialService.borrowed((ServerPlayer) (Object) this)) ci.cancel();
    }
}
