/*
 * Wraps the player's melee attack so DualWeapons can run each swing as an Attack that is opened,
 * gated and then closed, and adjusts several vanilla attack hooks while that is active.
 * forest$alternate opens an Attack with DualWeapons.begin, runs the original attack only if
 * MeleeRuntime.reach accepts the target, then always ends the Attack and, on the server, applies
 * tempering. The cooldown delay, the sweep check and the item-in-hand write are each redirected
 * according to DualWeapons queries on the same player. A lazily created Sequence for each player
 * is exposed through DualWeaponActor.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.combat.DualWeaponActor;
import dev.braritec.rpg.combat.DualWeapons;
import dev.braritec.rpg.industry.tempering.TemperingService;
import dev.braritec.rpg.industry.weapons.MeleeRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class) abstract class DualWeaponsPlayerMixin
implements DualWeaponActor {
    /**
     * Created only on the first call to forest$dualSequence, so a player that never asks for it
     * keeps null here.
     */
    @Unique
    private DualWeapons.Sequence forest$sequence;
    @Override
    public DualWeapons.Sequence forest$dualSequence() {
        if (forest$sequence == null) forest$sequence = new DualWeapons.Sequence();
        return forest$sequence;
    }
    @WrapMethod(method = "attack")
    private void forest$alternate(Entity target,
    Operation<Void> original) {
        Player p = (Player)(Object)this;
        // A nested call returns before begin, so no second Attack is opened and end is never
        // called for it.
        if (DualWeapons.nested(p)) return;
        DualWeapons.Attack attack = DualWeapons.begin(p);
        try {
            // A null Attack leaves vanilla behaviour unchanged; otherwise the original attack runs
            // only when MeleeRuntime.reach accepts the target.
            if (attack == null || MeleeRuntime.reach(p, target)) original.call(target);
        } finally {
            // end runs in finally so the Attack is closed even if the original attack throws, and
            // it is also called with null when begin returned null; tempering applies only to a
            // non-null Attack on a server player.
            DualWeapons.end(attack);
            if (attack != null && p instanceof ServerPlayer server)
                TemperingService.apply(server);
        }
    }
    @Inject(method = "onAttack", at = @At("HEAD"))
    private void forest$committed(CallbackInfo ci) {
        // Lets DualWeapons record, at the head of onAttack, that the swing took effect.
        DualWeapons.commit((Player)(Object)this);
    }
    @Inject(method = "getCurrentItemAttackStrengthDelay", at = @At("HEAD"),
            cancellable = true)
    private void forest$sharedCadence(CallbackInfoReturnable<Float> ci) {
        // A null delay keeps the vanilla cooldown computation; any other value replaces it
        // outright.
        Float delay = DualWeapons.delay((Player)(Object)this);
        if (delay != null) ci.setReturnValue(delay);
    }
    @Inject(method = "isSweepAttack", at = @At("HEAD"),
            cancellable = true)
    private void forest$singleTarget(boolean critical, boolean sprint,
    boolean charged, CallbackInfoReturnable<Boolean> ci) {
        // While the player is paired, sweep attacks are always reported as false, whatever the
        // three flags say.
        if (DualWeapons.paired((Player)(Object)this))
            ci.setReturnValue(false);
    }
    @WrapOperation(method = "itemAttackInteraction", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;"
                + "setItemInHand(Lnet/minecraft/world/InteractionHand;"
                + "Lnet/minecraft/world/item/ItemStack;)V"))
    private void forest$brokenHand(Player player, InteractionHand hand,
    ItemStack stack, Operation<Void> original) {
        // When DualWeapons.offhand is true, a write aimed at the main hand goes to the off hand
        // instead, so the stack produced by itemAttackInteraction lands in the off hand; off-hand
        // writes and the non-offhand case pass through unchanged.
        original.call(player, DualWeapons.offhand(player)
                && hand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : hand, stack);
    }
}
