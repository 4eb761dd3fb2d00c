/*
 * Cancels server-side damage to living entities when it traces to an owner UUID without rights
 * where the victim stands, and leaves damage with no owner alone. Non-player victims need storage
 * access and must pass the raid rules. In a city level, players cannot be hurt this way at all,
 * and other entities only on the attacker's own plot.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.PermissionActors;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class CityDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$pve(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        LivingEntity victim = (LivingEntity) (Object) this;
        UUID actor = PermissionActors.owner(source);
        if (actor == null) return;
        if (!(victim instanceof Player) && !BaseAccess.storage(level, victim.blockPosition(), actor)) { ci.setReturnValue(false); return; }
        if (!(victim instanceof Player) && CityRaidRules.denied(level, victim.blockPosition(), actor)) { ci.setReturnValue(false); return; }
        // Returning false at HEAD means the vanilla hurtServer body never runs for this hit.
        if (CityProtection.city(level) && (victim instanceof Player || !CityProtection.owns(level, victim.blockPosition(), actor)))
            ci.setReturnValue(false);
    }
}
