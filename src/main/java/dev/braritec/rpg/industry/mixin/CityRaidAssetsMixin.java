/*
 * Guards hurtServer of vehicles, armor stands and end crystals with two independent checks, either
 * of which returns false before vanilla runs. First, an actor resolved from the damage source by
 * PermissionActors is refused if CityRaidRules denies it at the entity's block position or
 * BaseAccess refuses it storage there. Second, in a city level, damage is refused unless its actor
 * owns that position.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.PermissionActors;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.vehicle.VehicleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks damage to vehicles, armor stands and end crystals by actors that raid
 * rules or storage access deny. Damage without an attributed actor is only
 * blocked in city levels.
 */
@Mixin({VehicleEntity.class, ArmorStand.class, EndCrystal.class})
abstract class CityRaidAssetsMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$noRaid(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> ci) {
        // A null actor skips the first check entirely and leaves unattributed damage to the city
        // test below.
        UUID actor = PermissionActors.owner(source);
        // Setting the return value cancels vanilla. The city check may set false again, which
        // gives the same result.
        if (actor != null && (CityRaidRules.denied(level, ((Entity) (Object) this).blockPosition(), actor)
                || !BaseAccess.storage(level, ((Entity) (Object) this).blockPosition(), actor))) ci.setReturnValue(false);
        /* In city levels only the owner of the position may damage these assets. */
        if (CityProtection.city(level) && (actor == null
                || !CityProtection.owns(level, ((Entity) (Object) this).blockPosition(), actor)))
            ci.setReturnValue(false);
    }
}
