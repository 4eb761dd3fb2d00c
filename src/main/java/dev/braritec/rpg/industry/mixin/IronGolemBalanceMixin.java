/*
 * Rebalances iron golems. Their base attributes are overwritten with the IRON tier spec from
 * GolemCatalog, every melee attack is decided by GolemAbilities.request, and abilities tick after
 * each AI step. A per-golem value from GolemAbilities.remaining is saved as ForestRoleRecovery and
 * given back to restore on load. BestiaryConstruct golems skip ticking and restoring, but they
 * still save the value and route their attacks.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.city.GolemAbilities;
import dev.braritec.rpg.industry.city.GolemCatalog;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IronGolem.class)
abstract class IronGolemBalanceMixin {
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$existing(ValueInput in, CallbackInfo ci) {
        if ((Object) this instanceof BestiaryConstruct) return;
        // Golems saved without the key are restored with the default of 40.
        GolemAbilities.restore((IronGolem) (Object) this, in.getIntOr("ForestRoleRecovery", 40));
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        out.putInt("ForestRoleRecovery", GolemAbilities.remaining((IronGolem) (Object) this));
    }

    @Inject(method = "createAttributes", at = @At("RETURN"))
    private static void forest$iron(CallbackInfoReturnable<AttributeSupplier.Builder> ci) {
        // createAttributes is static, so these values cover every iron golem, BestiaryConstruct
        // subclasses included. A later add for an attribute replaces the vanilla value in the
        // builder. Armor toughness is fixed at 2 rather than taken from the spec.
        GolemCatalog.Spec s = GolemCatalog.spec(FortificationTier.IRON);
        ci.getReturnValue().add(Attributes.MAX_HEALTH, s.health()).add(Attributes.ATTACK_DAMAGE, s.damage())
                .add(Attributes.ARMOR, s.armor()).add(Attributes.ARMOR_TOUGHNESS, 2)
                .add(Attributes.MOVEMENT_SPEED, s.speed());
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void forest$abilities(CallbackInfo ci) {
        if ((Object) this instanceof BestiaryConstruct) return;
        GolemAbilities.tick((IronGolem) (Object) this);
    }

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void forest$attack(ServerLevel l, Entity target, CallbackInfoReturnable<Boolean> ci) {
        // Vanilla doHurtTarget never runs. The value from request decides whether the attack
        // counted, and targets that are not living entities always get false.
        if (target instanceof LivingEntity v) ci.setReturnValue(GolemAbilities.request((IronGolem) (Object) this, v));
        else ci.setReturnValue(false);
    }
}
