/*
 * A beacon gives its effects only to the players BeaconEffectProtection allows: inside a beacon
 * claim, players the claim does not authorize get nothing from a beacon there.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.territory.BeaconEffectProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BeaconBlockEntity.class)
abstract class BeaconEffectTerritoryMixin {
    @WrapOperation(method = "applyEffects", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"))
    private static boolean braritecRpg$claimedBeaconEffect(Player player, MobEffectInstance effect, Operation<Boolean> original,
            Level level, BlockPos pos, int levels, Holder<MobEffect> primary, Holder<MobEffect> secondary) {
        return (!(level instanceof ServerLevel server) || BeaconEffectProtection.allows(server, pos, player))
                && original.call(player, effect);
    }
}
