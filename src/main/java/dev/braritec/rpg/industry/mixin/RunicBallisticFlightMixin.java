/*
 * Scales an arrow's velocity by ballisticVelocityFactor after vanilla has finished the spawn
 * handling. This applies only when the weapon of the arrow carries the ballistic rune. An entity
 * tag makes sure the scaling happens once per arrow, however many times the hook runs.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The ballistic velocity factor is applied once to the actual projectile entity. */
@Mixin(Projectile.class)
abstract class RunicBallisticFlightMixin {
    @Inject(method = "applyOnProjectileSpawned", at = @At("TAIL"))
    private void forest$tensionFlight(ServerLevel level, ItemStack ammo, CallbackInfo ci) {
        Projectile projectile = (Projectile) (Object) this;
        // All four checks must pass. The object must be an arrow, and its weapon must carry the
        // rune. The level must resolve the arrow's UUID to this same instance. The tag must be
        // newly added, because Set.add returns false when the tag is already present. The tag
        // stays on the entity, so later calls skip the scaling.
        if (projectile instanceof AbstractArrow arrow
                && CombatRunes.has(arrow.getWeaponItem(), CombatRunes.Kind.BALLISTIC)
                && level.getEntity(arrow.getUUID()) == arrow
                && arrow.entityTags().add("forest_ballistic_flight"))
            arrow.setDeltaMovement(arrow.getDeltaMovement()
                    .scale(RunicArtRules.get().ballisticVelocityFactor()));
    }
}
