/*
 * Attached decorations and item frames refuse damage at the start of hurtServer when raid rules,
 * city plot ownership or sky island rules forbid it. The owner UUID from PermissionActors drives
 * the raid and city checks. The sky island check needs a ServerPlayer, resolved through
 * ClassArena.owner from the causing entity and then from the direct entity.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.permissions.PermissionActors;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({BlockAttachedEntity.class, ItemFrame.class})
abstract class CityDecorationMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$protectDisplay(ServerLevel level, DamageSource damage, float amount, CallbackInfoReturnable<Boolean> ci) {
        BlockAttachedEntity entity = (BlockAttachedEntity) (Object) this;
        UUID actor = PermissionActors.owner(damage);
        ServerPlayer player = ClassArena.owner(damage.getEntity());
        if (player == null) player = ClassArena.owner(damage.getDirectEntity());
        // No check returns early; each one may set false, and later checks only set the same value
        // again.
        if (actor != null && CityRaidRules.denied(level, entity.blockPosition(), actor)) ci.setReturnValue(false);
        if (CityProtection.city(level) && !CityProtection.owns(level, entity.blockPosition(), actor))
            ci.setReturnValue(false);
        // In managed sky island levels, damage with no resolvable player is always refused.
        if (SkyIslands.managed(level) && (player == null || !SkyIslands.allowed(player, entity.blockPosition())))
            ci.setReturnValue(false);
    }
}
