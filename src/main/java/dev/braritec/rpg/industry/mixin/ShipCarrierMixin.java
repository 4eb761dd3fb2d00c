/*
 * Intercepts ArmorStand damage and interaction at HEAD and hands them to ShipService. One pair of
 * injectors serves surface helpers, which forward to their root; the other pair serves the root
 * stand itself. Injectors sharing a target point each get their own callback, and once one sets a
 * return value the method returns at once.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.naval.ShipSurface;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes damage and interaction on ship roots and surface helpers to the ship service. */
@Mixin(ArmorStand.class)
abstract class ShipCarrierMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$surfaceHit(ServerLevel level, DamageSource source, float damage,
                                   CallbackInfoReturnable<Boolean> ci) {
        ArmorStand self = (ArmorStand) (Object) this;
        // Stands that are not helpers fall through to the root injectors and then to vanilla.
        if (!ShipSurface.helper(self)) return;
        Entity root = ShipSurface.root(self);
        // A helper always swallows the hit. It reports damage only when its root is a live ship
        // armor stand that accepts the hit, and false otherwise, so helpers never take vanilla
        // damage.
        ci.setReturnValue(root instanceof ArmorStand s && ShipService.live(s) != null && ShipService.hit(s, source, damage));
    }

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void forest$surfaceHelm(Player player, InteractionHand hand, Vec3 hit,
                                    CallbackInfoReturnable<InteractionResult> ci) {
        ArmorStand self = (ArmorStand) (Object) this;
        if (ShipSurface.helper(self)) {
            Entity root = ShipSurface.root(self);
            // Helpers answer every interaction: SUCCESS_SERVER only for a main-hand server player
            // whose touch the root accepts, PASS otherwise, including off-hand use.
            ci.setReturnValue(player instanceof ServerPlayer p && hand == InteractionHand.MAIN_HAND
                && root != null && ShipService.touch(p, root)
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS);
        }
    }

    /** Damage to a live hull root is handled by the ship. */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$hull(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> ci) {
        ArmorStand root = (ArmorStand) (Object) this;
        // Stands with no live ship keep vanilla damage handling.
        if (ShipService.live(root) != null) ci.setReturnValue(ShipService.hit(root, source, damage));
    }

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void forest$helm(Player player, InteractionHand hand, Vec3 point, CallbackInfoReturnable<InteractionResult> ci) {
        // Unlike the helper path, a refused touch leaves vanilla interaction running, and success
        // here is plain SUCCESS.
        if (player instanceof ServerPlayer p && hand == InteractionHand.MAIN_HAND
            && ShipService.touch(p, (ArmorStand) (Object) this)) ci.setReturnValue(InteractionResult.SUCCESS);
    }
}
