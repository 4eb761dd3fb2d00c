/*
 * Takes over a right-click on a fence knot while the player holds a lead and has nothing leashed
 * to them, and hands that use to FenceRopes.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.rope.FenceRopes;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LeashFenceKnotEntity.class)
abstract class DecorativeKnotUseMixin {
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void forest$decorativeTie(Player player, InteractionHand hand,
            Vec3 hit, CallbackInfoReturnable<InteractionResult> ci) {
        // Both conditions must hold; otherwise the vanilla knot interaction runs, for example when
        // the player is leading an animal. When they hold, the FenceRopes.use result replaces the
        // vanilla result, whatever it is.
        if (player.getItemInHand(hand).is(Items.LEAD)
                && Leashable.leashableLeashedTo(player).isEmpty()) ci.setReturnValue(
                FenceRopes.use(player, hand,
                        ((LeashFenceKnotEntity) (Object) this).getPos()));
    }
}
