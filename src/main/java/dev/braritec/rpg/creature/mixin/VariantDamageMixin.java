/*
 * Runs after a living entity takes damage on the server. It lets chorus variants evade, and lets
 * creepers with the ice trait slow a nearby victim. Both effects need hurtServer to have returned
 * true with a positive amount. The slowness also needs a close victim, permission for the
 * creeper's actor at the victim's position, and a successful reservation in BallistaControlState
 * keyed by the victim's UUID and the overworld game time.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;
import dev.braritec.rpg.industry.siege.BallistaControlState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class VariantDamageMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$chorusEvasion(
            ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // A false return means the damage was rejected; writing the amount test as !(amount > 0F)
        // also excludes NaN.
        if (!Boolean.TRUE.equals(callback.getReturnValue()) || !(amount > 0F)) return;
        // Evasion is tried for any living mob that was hit, whatever the damage source.
        if (((Object) this) instanceof Mob mob && mob.isAlive()) Variants.chorusEvade(mob);
        LivingEntity victim = (LivingEntity) (Object) this;
        // Only damage whose direct entity is a creeper continues.
        if (!(source.getDirectEntity() instanceof Creeper creeper)) return;
        CanonicalProfiles.Definition profile = CanonicalProfiles.of(creeper);
        // Squared distance 9 means within 3 blocks, the same radius as the ring. The reservation
        // is checked last, so the short-circuit order only consumes it when every other condition
        // already holds.
        if (profile == null || !profile.traits().contains("ice")
                || !victim.isAlive()
                || victim.isSpectator()
                || !(creeper.distanceToSqr(victim) <= 9D)
                || !CreatureAccess.allows(level, victim.blockPosition(), BestiaryTypes.actor(creeper))
                || !BallistaControlState.get(level.getServer())
                        .reserve(victim.getUUID(), level.getServer().overworld().getGameTime(), 0, 120)) return;
        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), creeper);
    }
}
