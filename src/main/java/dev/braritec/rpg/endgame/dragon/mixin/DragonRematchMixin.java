/*
 * Mixin on the vanilla Ender Dragon that lets DragonRematch block damage and stop terrain breaking
 * while a rematch runs. Both handlers inject at the head of the method. When they set a return
 * value, the vanilla body is cancelled entirely. While hovering, the dragon flies to
 * DragonRematch.hover when a rematch gives one.
 */
package dev.braritec.rpg.endgame.dragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.endgame.dragon.DragonRematch;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderDragon.class)
abstract class DragonRematchMixin {
    @Inject(method = "hurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/boss/enderdragon/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void shield(ServerLevel level, EnderDragonPart part, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        // The cast goes through Object because this mixin class is not a subtype of EnderDragon at
        // compile time. Returning false skips all vanilla damage handling for that hit.
        if (DragonRematch.protects((EnderDragon) (Object) this, source)) callback.setReturnValue(false);
    }

    @Inject(method = "checkWalls", at = @At("HEAD"), cancellable = true)
    private void terrain(ServerLevel level, AABB box, CallbackInfoReturnable<Boolean> callback) {
        // Whenever the dragon belongs to any session, the vanilla wall check never runs and
        // reports no collision.
        if (DragonRematch.session((EnderDragon) (Object) this) != null) callback.setReturnValue(false);
    }

    @WrapOperation(method = "aiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;getFlyTargetLocation()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 hover(DragonPhaseInstance phase, Operation<Vec3> original) {
        Vec3 hover = phase.getPhase() == EnderDragonPhase.HOVERING ? DragonRematch.hover((EnderDragon) (Object) this) : null;
        return hover != null ? hover : original.call(phase);
    }
}
