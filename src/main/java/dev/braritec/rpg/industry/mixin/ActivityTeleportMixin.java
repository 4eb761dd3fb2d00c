/*
 * Hooks both of the server player's teleport entry points, coordinate teleports and portal
 * transitions, at their start. Each hook first makes the player leave astral state. It then asks
 * the spirit, season, prison and adventure game services, in that order, whether the move is
 * allowed. The first refusal cancels the teleport before any vanilla code runs.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** All server teleport paths share the same travel, season, prison and game checks. */
@Mixin(ServerPlayer.class)
abstract class ActivityTeleportMixin {
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z", at = @At("HEAD"), cancellable = true)
    private void forest$position(ServerLevel level, double x, double y, double z, Set<Relative> relative,
            float yaw, float pitch, boolean camera, CallbackInfoReturnable<Boolean> ci) {
        // Leaving astral state happens before the checks and whatever their outcome, so even a
        // refused teleport ends it.
        AstralRuntime.leave((ServerPlayer) (Object) this);
        // The checks short-circuit, so later services are not consulted once one refuses. Setting
        // false cancels the vanilla method and reports that no teleport happened.
        if (!SpiritRuntime.travelAllowed((ServerPlayer) (Object) this, level, BlockPos.containing(x, y, z))
                || !SeasonService.teleportAllowed((ServerPlayer) (Object) this, level)
                || !PrisonService.teleportAllowed((ServerPlayer) (Object) this)
                || !AdventureGames.teleportAllowed((ServerPlayer) (Object) this, level, BlockPos.containing(x, y, z))) ci.setReturnValue(false);
    }

    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;", at = @At("HEAD"), cancellable = true)
    private void forest$portal(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
        AstralRuntime.leave((ServerPlayer) (Object) this);
        // Portal checks use the transition's destination level and position. A refusal returns
        // null in place of the moved player.
        if (!SpiritRuntime.travelAllowed((ServerPlayer) (Object) this, transition.newLevel(),
                BlockPos.containing(transition.position()))
                || !SeasonService.teleportAllowed((ServerPlayer) (Object) this, transition.newLevel())
                || !PrisonService.teleportAllowed((ServerPlayer) (Object) this)
                || !AdventureGames.teleportAllowed((ServerPlayer) (Object) this, transition.newLevel(),
                BlockPos.containing(transition.position()))) ci.setReturnValue(null);
    }
}
