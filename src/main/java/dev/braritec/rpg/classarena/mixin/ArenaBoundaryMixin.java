/*
 * Adds server-side checks to player actions for the Class Arena, the city and restricted accounts.
 * canHarmPlayer decides player-versus-player damage: city levels come first, and the arena pairing
 * rule applies only when one side is activity-locked. interactOn rejects entity interaction for
 * accounts blocked by AccountRuntime or AuroraService. attack either cancels a melee hit with a
 * boundary event or logs the swing before vanilla handles it.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.official.aurora.AuroraService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Defends the controlled pair inside the Class Arena boundary. */
@Mixin(Player.class)
abstract class ArenaBoundaryMixin {
    @Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
    private void pair(Player victim, CallbackInfoReturnable<Boolean> result) {
        // The city rule comes before any arena rule, so an attacker standing in a city level can
        // never harm another player, even when in an arena pair.
        if ((Object) this instanceof ServerPlayer attacker && CityProtection.city(attacker.level())) {
            result.setReturnValue(false); return;
        }
        // When either side is activity-locked, activePair decides both ways. It can allow or deny
        // the hit. When neither side is locked, vanilla's own result stands.
        if ((Object) this instanceof ServerPlayer source && victim instanceof ServerPlayer target
                && (ClassArena.activityLocked(source) || ClassArena.activityLocked(target))) {
            result.setReturnValue(ClassArena.activePair(source, target));
        }
    }

    @Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
    private void registeringInteraction(Entity entity, InteractionHand hand,
            Vec3 location, CallbackInfoReturnable<InteractionResult> result) {
        if ((Object) this instanceof ServerPlayer player
                && (AccountRuntime.blocked(player)
                        || AuroraService.blocked(player))) {
            result.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void attack(Entity target, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer player
                && (ClassArena.activityLocked(player) || ClassArena.inClassWorld(player)
                        || ClassArena.lobby(player))) {
            // attackAllowed is consulted only for players in an activity, the class world or the
            // lobby. Everyone else attacks with no check and no log.
            if (!ClassArena.attackAllowed(player, target)) {
                ClassArena.event(player, "action_blocked",
                        ArenaCombatLog.fields("reason", "ATTACK_BOUNDARY"));
                ci.cancel();
                return;
            }
            // This runs at HEAD, so strength, sprint and fall distance are read before vanilla's
            // attack code changes any of them.
            ClassArena.event(player, "attack", ArenaCombatLog.fields(
                    "target", target.getStringUUID(),
                    "weapon", ClassArena.stack(player.getMainHandItem()),
                    "attackStrength", player.getAttackStrengthScale(0.0f),
                    "sprint", player.isSprinting(),
                    "fallDistance", player.fallDistance));
        }
    }
}
