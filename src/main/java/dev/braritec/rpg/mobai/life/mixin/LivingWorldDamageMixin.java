/*
 * Feeds two combat facts into the shared living-world state. When a mob kills an entity listed as
 * its natural prey, the hunter rests for 6000 game ticks; tame pets are excluded. When a phantom's
 * attack is blocked by an item, the phantom is marked exposed for 30 ticks and its combat state
 * switches to a long attack.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.LivingWorldRules;
import dev.braritec.rpg.mobai.life.LivingWorldState;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LivingWorldDamageMixin {
    @Inject(method = "die", at = @At("TAIL"))
    private void forest$successfulHunt(DamageSource source, CallbackInfo ci) {
        LivingEntity prey = (LivingEntity) (Object) this;
        if (prey.level().isClientSide()
                || !(source.getEntity() instanceof Mob hunter)) return;
        // Tame pets never start a hunt rest, even when killing natural prey.
        if (hunter instanceof TamableAnimal pet && pet.isTame()) return;
        if (LivingWorldRules.naturalPrey(BuiltInRegistries.ENTITY_TYPE.getKey(hunter.getType()).toString(),
                BuiltInRegistries.ENTITY_TYPE.getKey(prey.getType()).toString())) {
            // 6000 ticks is five minutes at 20 ticks per second. A kill at game time 1000 rests
            // the hunter until 7000.
            LivingWorldState.of(hunter).huntRestUntil = hunter.level()
                    .getGameTime() + 6000L;
        }
    }

    /**
     * The injection runs on the entity whose hit was stopped, so this refers to the attacker and
     * the parameter to the defender. Only a server-side phantom mob is marked.
     */
    @Inject(method = "blockedByItem", at = @At("HEAD"))
    private void forest$phantomExposed(LivingEntity defender, DamageSource source,
                                       float damage, boolean knockback, CallbackInfo ci) {
        LivingEntity attacker = (LivingEntity) (Object) this;
        if (attacker.level().isClientSide() || !(attacker instanceof Mob)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).toString().equals("minecraft:phantom")) return;
        LivingWorldState state = LivingWorldState.of(attacker);
        state.phantomExposedUntil = attacker.level().getGameTime() + 30L;
        state.combat.longAttack = true;
    }
}
