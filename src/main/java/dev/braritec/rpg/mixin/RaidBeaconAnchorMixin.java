/*
 * A raid aimed at a claimed beacon (BeaconOmenRaidService's home raid) counts as still at a
 * village while its centre is that active beacon, so it is not stopped for lacking villagers.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.territory.BeaconOmenRaidService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Raid.class)
abstract class RaidBeaconAnchorMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;isVillage(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean braritecRpg$beaconAnchor(ServerLevel level, BlockPos center, Operation<Boolean> original) {
        return original.call(level, center) || BeaconOmenRaidService.isActiveBeaconRaidAnchor(level, center);
    }
}
