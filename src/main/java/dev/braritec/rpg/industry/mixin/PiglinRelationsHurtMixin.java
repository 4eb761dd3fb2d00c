/*
 * After hurtServer returns, calls PiglinRelations.harmed for the attacking server player. This
 * happens only when the damage was applied, the victim is an AbstractPiglin, and the source's
 * entity is a server player.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.piglin.PiglinRelations;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class PiglinRelationsHurtMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$embargo(ServerLevel l, DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        // The return value is true only when the hurt was applied, so blocked or ignored damage is
        // not counted. getEntity is the causing entity, so a player's projectile counts too.
        if (ci.getReturnValueZ() && (Object) this instanceof AbstractPiglin && source.getEntity() instanceof ServerPlayer p) {
            PiglinRelations.harmed(p);
        }
    }
}
