/*
 * Wraps ServerPlayer damage so that lobby and arena rules decide whether a hit reaches vanilla at
 * all. Accepted hits report the health actually lost back to the lobby service, and when arena
 * logging is active each attempt and its result are logged around the vanilla call. Further hooks
 * cancel death, item dropping and opening menus, each under its own conditions.
 */
package dev.braritec.rpg.classarena.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayer.class, priority = 2100)
abstract class ArenaPlayerMixin {

    /**
     * The whole of hurtServer runs inside this wrapper. Returning without calling original skips
     * vanilla damage entirely. The lobby check runs first, and the arena check runs only if the
     * lobby allows the hit.
     */
    @WrapMethod(method = "hurtServer")
    private boolean hit(ServerLevel level, DamageSource source, float amount,
            Operation<Boolean> original) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        if (OfficialLobbyService.allowDamage(p, source, amount)
                && ClassArena.damageAllowed(p, source)) {
            if (!ClassArena.logActive(p)) {
                // The lobby receives the real loss, not the requested amount. Example: 20 health,
                // 6 requested, armour leaves 16, so afterDamage gets 4. A gain would be clamped to
                // 0.
                float before = p.getHealth();
                boolean accepted = original.call(level, source, amount);
                if (accepted) {
                    OfficialLobbyService.afterDamage(p, source,
                            Math.max(0.0F, before - p.getHealth()));
                }
                return accepted;
            }
            // These values are captured before original runs because vanilla changes health,
            // absorption and the damage cooldown while applying the hit.
            float health = p.getHealth();
            float absorption = p.getAbsorptionAmount();
            int cooldown = p.damageCooldownTime;
            int armor = p.getArmorValue();
            ClassArena.event(p, "damage_attempt", ArenaCombatLog.fields(
                    "requested", amount, "damageType", source.getMsgId(),
                    "attacker", source.getEntity() == null ? null : source.getEntity().getStringUUID(),
                    "directEntity", source.getDirectEntity() == null ? null : source.getDirectEntity().getStringUUID(),
                    "blocking", p.isBlocking(), "victimState", ClassArena.state(p)));
            boolean accepted = original.call(level, source, amount);
            // A player the arena has marked defeated is recorded at 0 health whatever getHealth
            // reports, so healthLost counts all the health they had left.
            float after = ClassArena.defeated(p) ? 0.0F : p.getHealth();
            ClassArena.event(p, "damage_result", ArenaCombatLog.fields(
                    "accepted", accepted, "damageType", source.getMsgId(), "requested", amount,
                    "healthBefore", health, "healthAfter", after,
                    "healthLost", Math.max(0.0F, health - after),
                    "absorptionLost", Math.max(0.0F, absorption - p.getAbsorptionAmount()),
                    "damageCooldownBefore", cooldown, "armorBefore", armor,
                    "attacker", source.getEntity() == null ? null : source.getEntity().getStringUUID()));
            if (accepted) {
                OfficialLobbyService.afterDamage(p, source,
                        Math.max(0.0F, health - p.getHealth()));
            }
            return accepted;
        }
        // Reached when either the lobby or the arena refuses. Both cases log the same reason
        // string.
        ClassArena.event(p, "damage_blocked", ArenaCombatLog.fields(
                "reason", "MATCH_BOUNDARY_OR_COUNTDOWN", "damageType", source.getMsgId(),
                "requested", amount));
        return false;
    }

    /** Cancels death when the lobby forbids it or the arena prevents it. */
    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void defeat(DamageSource source, CallbackInfo ci) {
        // The lobby is asked with a zero amount, and preventDeath is consulted only when the lobby
        // allows the death.
        if (!OfficialLobbyService.allowDeath((ServerPlayer) (Object) this, source, 0.0F)
                || ClassArena.preventDeath((ServerPlayer) (Object) this, source)) {
            ci.cancel();
        }
    }

    /** Blocks item drops during locked activities, except on sky islands. */
    @Inject(method = "drop(Z)V", at = @At("HEAD"), cancellable = true)
    private void drop(boolean all, CallbackInfo ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        if (ClassArena.activityLocked(p) && !SkyIslands.active(p)) {
            ClassArena.event(p, "action_blocked", ArenaCombatLog.fields("reason", "TEMPORARY_ITEM_DROP"));
            PermissionFeedback.equipment(p);
            // Resends the full inventory menu state after the drop is cancelled, so the client
            // again shows the item as held.
            p.inventoryMenu.broadcastFullState();
            ci.cancel();
        }
    }

    /** Blocks external container menus during locked activities. */
    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void menu(MenuProvider provider, CallbackInfoReturnable<OptionalInt> ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        // A menu is blocked while locked unless the player is in a container-enabled adventure
        // game, or is tutorial-isolated and the tutorial allows this provider. An empty
        // OptionalInt means no menu was opened.
        if (ClassArena.activityLocked(p) && !AdventureGames.containers(p)
                && (!TutorialService.isolated(p)
                || !TutorialService.menuAllowed(p, provider))) {
            ClassArena.event(p, "action_blocked", ArenaCombatLog.fields("reason", "EXTERNAL_CONTAINER"));
            PermissionFeedback.equipment(p);
            ci.setReturnValue(OptionalInt.empty());
        }
    }
}
