/*
 * Connects the protection state to live gameplay. A damage hook and an incoming-effect/control
 * check decide player-versus-player interactions. A per-tick hook counts protection down only
 * while a player is online and outside the lobby or isolated arena. A join hook reminds players
 * how much time is left. Both interaction paths share one sequence: resolve the responsible
 * player, apply the fixed bypasses, check vanilla PvP permission, and only then let the policy
 * block the hit or consume the attacker's protection.
 */
package dev.braritec.rpg.pvp;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Connects the persistent protection state to vanilla damage decisions and online time.
 *
 * <p>The allow-damage event authorizes the interaction, then the same decision
 * supplies the irreversible-forfeiture flag. This prevents a rejected attack
 * from consuming the attacker's protection.</p>
 */
public final class NewPlayerPvpProtectionService {
    private static final int MAX_OWNER_DEPTH = 8;

    private static boolean initialized;

    private NewPlayerPvpProtectionService() {
    }

    /**
     * Guarded so that repeated calls do not register the event, tick and join handlers twice.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(NewPlayerPvpProtectionService::allowDamage);
        // Counts down one tick per online player on every coordinator run under the
        // "new_player_pvp" key.
        RpgServerTickCoordinator.register("new_player_pvp", 1, server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tickOnline(player);
            }
        });
        ServerPlayerEvents.JOIN.register(NewPlayerPvpProtectionService::remindIfActive);
        BraritecRpgMod.LOGGER.info("Proteccion PvP autoritativa para novatos registrada.");
    }

    /**
     * Returns true only on the first activation for this player. Later calls send no message and
     * leave the stored state alone.
     */
    public static boolean activateForNewPlayer(ServerPlayer player) {
        boolean activated = NewPlayerPvpProtectionAttachments.activateIfAbsent(player);
        if (activated) {
            player.sendSystemMessage(Component.translatable("pvp_protection.braritec_rpg.activated"));
        }
        return activated;
    }

    private static boolean allowDamage(
            LivingEntity living,
            DamageSource source,
            float amount
    ) {
        // Non-player victims and thorns damage are never filtered here, so reflected damage cannot
        // count as an attack that costs protection.
        if (!(living instanceof ServerPlayer victim) || source.is(DamageTypes.THORNS)) {
            return true;
        }
        // Damage whose attribution CombatAttribution marks invalid is cancelled outright.
        if (CombatAttribution.invalid(source)) {
            return false;
        }
        ServerPlayer attacker = responsiblePlayer(source);
        if (attacker == null && CombatAttribution.playerId(source) != null) {
            // A player id without an online player: only automatic turret
            // damage against an unprotected victim goes through.
            return TurretProjectiles.automatic(source) && !NewPlayerPvpProtectionAttachments.isActive(victim);
        }
        // Environmental damage and self-damage are not PvP.
        if (attacker == null || attacker == victim) {
            return true;
        }
        // Season pairs and active official duel pairs bypass both vanilla PvP rules and
        // protection, and never forfeit anything.
        if (SeasonService.pair(attacker, victim) || OfficialLobbyService.isActiveDuelPair(attacker, victim)) {
            return true;
        }
        // A hit that vanilla rules would forbid is rejected before the policy runs, so it cannot
        // consume the attacker's protection.
        if (!isPvpPermitted(attacker, victim)) {
            return false;
        }
        return applyProtectionDecision(attacker, victim);
    }

    /**
     * Beneficial effects always pass. Harmful ones take the same path as crowd-control checks.
     */
    public static boolean allowIncomingEffect(LivingEntity living, MobEffectInstance effect, Entity source) {
        if (!(living instanceof ServerPlayer victim) || effect.getEffect().value().isBeneficial()) {
            return true;
        }
        return allowIncomingControl(living, source);
    }

    public static boolean allowIncomingControl(LivingEntity living, Entity source) {
        if (!(living instanceof ServerPlayer victim)) {
            return true;
        }
        if (CombatAttribution.invalid(source)) {
            return false;
        }
        ServerPlayer attacker = responsiblePlayer(source);
        // Unlike the damage path, this branch accepts any source CombatAttribution treats as
        // autonomous, not just automatic turret projectiles.
        if (attacker == null && CombatAttribution.playerId(source) != null) {
            return CombatAttribution.autonomous(source) && !NewPlayerPvpProtectionAttachments.isActive(victim);
        }
        if (attacker == null || attacker == victim) {
            return true;
        }
        if (SeasonService.pair(attacker, victim) || OfficialLobbyService.isActiveDuelPair(attacker, victim)) {
            return true;
        }
        if (!isPvpPermitted(attacker, victim)) {
            return false;
        }
        return applyProtectionDecision(attacker, victim);
    }

    /**
     * Protection flags are read at the moment of the hit. Forfeiting happens only after the
     * decision allows damage, so the attacker is told about the protected target without losing
     * anything.
     */
    private static boolean applyProtectionDecision(ServerPlayer attacker, ServerPlayer victim) {
        NewPlayerPvpProtectionPolicy.Decision decision = NewPlayerPvpProtectionPolicy.evaluate(
                true,
                NewPlayerPvpProtectionAttachments.isActive(attacker),
                NewPlayerPvpProtectionAttachments.isActive(victim)
        );
        if (!decision.allowDamage()) {
            attacker.sendOverlayMessage(
                    Component.translatable("pvp_protection.braritec_rpg.target_protected", victim.getDisplayName())
            );
            return false;
        }
        if (decision.forfeitAttacker()) {
            forfeit(attacker);
        }
        return true;
    }

    /**
     * Requires the victim level's PvP game rule, no spectators on either side, and the victim's
     * canHarmPlayer check against the attacker.
     */
    private static boolean isPvpPermitted(ServerPlayer attacker, ServerPlayer victim) {
        return attacker != victim
                && victim.level().getGameRules().get(GameRules.PVP)
                && !attacker.isSpectator()
                && !victim.isSpectator()
                && victim.canHarmPlayer(attacker);
    }

    /**
     * Time spent in the official lobby or an isolated class arena does not count, so the countdown
     * pauses there.
     */
    private static void tickOnline(ServerPlayer player) {
        if (OfficialLobbyService.isLobbyPlayer(player) || ClassArena.isolated(player)) {
            return;
        }
        NewPlayerPvpProtectionState before = NewPlayerPvpProtectionAttachments.get(player);
        if (before == null || !before.active()) {
            return;
        }
        NewPlayerPvpProtectionState after = NewPlayerPvpProtectionAttachments.update(
                player,
                state -> state.elapseOnlineTicks(1)
        );
        // The expiry message fires only on the tick where the state turns from active to inactive
        // by running out, not after a forfeit.
        if (after != null
                && before.active()
                && !after.active()
                && !after.forfeited()) {
            player.sendSystemMessage(Component.translatable("pvp_protection.braritec_rpg.expired"));
        }
    }

    /**
     * Returns true only when this call actually turned an active state into a forfeited one and
     * the player was told.
     */
    private static boolean forfeit(ServerPlayer player) {
        NewPlayerPvpProtectionState before = NewPlayerPvpProtectionAttachments.get(player);
        if (before == null || !before.active()) {
            return false;
        }
        NewPlayerPvpProtectionState after = NewPlayerPvpProtectionAttachments.update(
                player,
                NewPlayerPvpProtectionState::forfeit
        );
        if (after != null && after.forfeited()) {
            player.sendSystemMessage(Component.translatable("pvp_protection.braritec_rpg.forfeited"));
            return true;
        }
        return false;
    }

    /**
     * Shows remaining time rounded up to minutes. For example, 61 seconds left (1220 ticks) is
     * shown as 2 minutes.
     */
    private static void remindIfActive(ServerPlayer player) {
        NewPlayerPvpProtectionState state = NewPlayerPvpProtectionAttachments.get(player);
        if (state == null || !state.active()) {
            return;
        }
        player.sendSystemMessage(
                Component.translatable(
                        "pvp_protection.braritec_rpg.remaining",
                        NewPlayerPvpProtectionRules.remainingMinutesCeiling(state.remainingOnlineTicks())
                )
        );
    }

    private static ServerPlayer responsiblePlayer(DamageSource source) {
        return CombatAttribution.player(source);
    }

    private static ServerPlayer responsiblePlayer(Entity origin) {
        return CombatAttribution.player(origin);
    }
}
