/*
 * Hooks LivingEntity damage, death and loot so wave enemies follow arena rules. At the head of
 * hurtServer, WaveTactics may rescale the incoming amount and the boundary check may cancel the
 * hit. After a hit lands, WaveTactics.hurt is told about it. On death WaveDefense is notified, and
 * wave enemies drop no death loot.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.classarena.WaveTactics;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class WaveLivingMixin {
    /** Lets wave tactics adjust the incoming damage amount. */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float tactics(float amount) {
        return WaveTactics.damage((LivingEntity) (Object) this, amount);
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void interrupt(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        // Runs only when hurtServer reported that damage was applied, so blocked or cancelled hits
        // never reach WaveTactics.hurt.
        if (ci.getReturnValue()) WaveTactics.hurt((LivingEntity) (Object) this, amount);
    }
    @Inject(method = "die", at = @At("HEAD"))
    private void died(DamageSource source, CallbackInfo ci) {
        WaveDefense.died((LivingEntity) (Object) this);
    }
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void noLoot(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // Cancelling at the head skips every death drop for entities WaveDefense counts as
        // enemies; other entities drop loot as usual.
        if (WaveDefense.enemy((LivingEntity) (Object) this)) ci.cancel();
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void boundary(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> ci) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (!WaveDefense.enemy(victim)) return;
        // Looks up a player owner from the causing entity first and falls back to the direct
        // entity, such as a projectile.
        ServerPlayer p = ClassArena.owner(source.getEntity());
        if (p == null) p = ClassArena.owner(source.getDirectEntity());
        if (p != null && !WaveDefense.attackAllowed(p, victim)) {
            // A player-owned hit that attackAllowed refuses returns false before any damage is
            // applied. Sources with no entity at all, like falls or fire, pass through untouched.
            ci.setReturnValue(false);
        } else if (p == null && source.getEntity() != null) {
            // Damage caused by an attacker without a player owner never reaches wave enemies.
            ci.setReturnValue(false);
        }
    }
}
