/*
 * Reports to an entity's HighlandTrust each time a server player damages a highland-studied living
 * entity, passing the player's UUID and the level's game time. Damage is attributed through
 * DamageSource.getEntity, so the player behind the source counts even when another entity dealt
 * the hit.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.highlands.HighlandTrust;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class HighlandHurtMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$respect(ServerLevel level, DamageSource source, float damage,
            CallbackInfoReturnable<Boolean> ci) {
        // getReturnValueZ reads the primitive boolean result. A false result means no damage was
        // applied, and nothing is recorded.
        if (ci.getReturnValueZ() && HighlandStudy.kind((LivingEntity) (Object) this) >= 0
                && source.getEntity() instanceof ServerPlayer player)
            HighlandTrust.of(this).hurt(player.getUUID(), level.getGameTime());
    }
}
