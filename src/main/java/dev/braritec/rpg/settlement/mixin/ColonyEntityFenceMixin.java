/*
 * Makes an entity immune to all damage while ColonyCommit reports its UUID as locked in that
 * level.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ColonyEntityFenceMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void fence(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD skips the whole damage routine, so health, knockback and death
        // handling never start for a locked entity.
        if (ColonyCommit.entityLocked(level, ((LivingEntity)(Object)this).getUUID())) cir.setReturnValue(false);
    }
}
