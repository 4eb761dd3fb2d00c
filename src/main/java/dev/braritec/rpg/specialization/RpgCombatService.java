/*
 * Runs one hit's damage through mineral, stealth, specialization, intelligence, enchantment and
 * riposte modifiers on the server. modifyDamage first sorts the source: automatic, fixed,
 * indirect, thorns and residual hits take a reduced path. Self-inflicted and non-living sources
 * pass through untouched, and so do hits between allies outside an arena pair. Any other hit flows
 * through melee commitment, mineral reduction and modification and ambush, then RpgCombatRules
 * with the kind from attackKind and diversity from nearbyDifferentPaths, then resonance scaling,
 * and finally riposte for non-arcane player hits. Paths are read with getOrCreate, so a missing
 * attachment is created as NONE.
 */
package dev.braritec.rpg.specialization;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.combat.ActiveCombatService;
import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.CombatResidualDamage;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.siege.BallistaProjectiles;
import dev.braritec.rpg.industry.spell.SpellDamage;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.industry.weapons.MeleeRuntime;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.mineral.MineralCombatService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.resonance.ResonanceEnchantments;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.stealth.StealthPerceptionService;
import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamState;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

public final class RpgCombatService {
    private RpgCombatService() {
    }

    public static float modifyDamage(LivingEntity victim, DamageSource source, float amount) {
        // The player credited with the hit, possibly through a projectile or other intermediary;
        // null when no player is responsible.
        UUID responsible = CombatAttribution.playerId(source);
        // PvP needs a player victim hit by a different player, so hurting yourself never counts as
        // PvP.
        boolean attributedPvp = victim instanceof ServerPlayer
                && responsible != null
                && !responsible.equals(victim.getUUID());
        // A player is responsible, but the causing entity itself is not a server player.
        boolean indirectPlayerAttack = responsible != null
                && !(source.getEntity() instanceof ServerPlayer);
        // Automatic, fixed, indirect, thorns and residual damage only apply
        // mineral reduction and the victim's defence, never an attacker bonus.
        if (TurretProjectiles.automatic(source)
                || BallistaProjectiles.fixed(source)
                || indirectPlayerAttack
                || source.is(DamageTypes.THORNS)
                || source instanceof CombatResidualDamage.Origin) {
            RpgSpecialization defence = victim instanceof ServerPlayer player
                    ? PlayerSpecializationAttachments.getOrCreate(player)
                    : RpgSpecialization.NONE;
            // With a NONE attacker and zero diversity, only the sage victim reduction can apply,
            // so the attack kind chosen here has no effect.
            return RpgCombatRules.modifyDamage(
                    MineralCombatService.reduceIncomingDamage(victim, amount),
                    attributedPvp,
                    RpgSpecialization.NONE,
                    RpgCombatRules.AttackKind.PHYSICAL_PROJECTILE,
                    defence,
                    0);
        }
        // Environmental damage, damage with no living cause and self-inflicted damage return the
        // raw amount, skipping even the mineral reduction.
        if (!(source.getEntity() instanceof LivingEntity causingEntity) || causingEntity == victim) {
            return amount;
        }
        // Mob attackers leave this null; they still face mineral, stealth and the victim's
        // defence, but they get no path bonus or riposte.
        ServerPlayer attacker = causingEntity instanceof ServerPlayer player ? player : null;
        boolean pvp = attacker != null && victim instanceof ServerPlayer;
        // Allied players outside an active class arena pair skip all combat modifiers.
        if (pvp && !ClassArena.activePair(attacker, (ServerPlayer) victim)
                && RpgTeamState.get(attacker.level().getServer())
                        .allied(attacker.getUUID(), ((ServerPlayer) victim).getUUID())) {
            return amount;
        }
        // Committed melee damage is settled first so that every later reduction and bonus applies
        // to it.
        amount = MeleeRuntime.committedDamage(victim, source, amount);
        float mineralModified = MineralCombatService.modifyDamage(
                victim,
                source,
                MineralCombatService.reduceIncomingDamage(victim, amount));
        float stealthModified = StealthPerceptionService.modifyAmbushDamage(
                victim, source, mineralModified);
        RpgSpecialization attackerPath = attacker == null
                ? RpgSpecialization.NONE
                : PlayerSpecializationAttachments.getOrCreate(attacker);
        RpgSpecialization victimPath = victim instanceof ServerPlayer victimPlayer
                ? PlayerSpecializationAttachments.getOrCreate(victimPlayer)
                : RpgSpecialization.NONE;
        RpgCombatRules.AttackKind attackKind = attackKind(attacker, source);
        float modified = RpgCombatRules.modifyDamage(
                stealthModified,
                pvp,
                attackerPath,
                attackKind,
                victimPath,
                attacker == null ? 0 : nearbyDifferentPaths(attacker, attackerPath));
        // Example: intelligence is capped at 20, giving at most +10%, so 10 becomes 11; each
        // resonance enchantment level then adds a flat 0.5 after that scaling.
        if (attacker != null && attackKind == RpgCombatRules.AttackKind.RESONANCE) {
            int intelligence = Math.min(20,
                    PlayerProgressionAttachments.getOrCreate(attacker)
                            .primaryAttributes().intelligence());
            modified *= 1.0F + intelligence * 0.005F;
            ItemStack weapon = arrowWeapon(source);
            modified += 0.5F * ResonanceEnchantments.level(victim.level(), weapon);
        }
        // Arcane hits and mob hits return before riposte; every other player hit can still be
        // changed by applyRiposte.
        return attacker == null || arcane(source)
                ? modified
                : ActiveCombatService.applyRiposte(attacker, victim, source, modified, pvp);
    }

    /**
     * Spells, artifact damage and vanilla magic types all count as arcane, and they are always
     * classed as RESONANCE.
     */
    private static boolean arcane(DamageSource source) {
        return SpellDamage.active(source)
                || source.is(ArtifactRuntime.DAMAGE)
                || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC);
    }

    /**
     * Checks run in order: arcane first, then a player hit delivered by a different direct entity,
     * and anything else is MELEE. This means mob attacks are always MELEE unless they are arcane.
     */
    private static RpgCombatRules.AttackKind attackKind(ServerPlayer attacker, DamageSource source) {
        if (arcane(source)) {
            return RpgCombatRules.AttackKind.RESONANCE;
        }
        if (attacker != null && source.getDirectEntity() != null && source.getDirectEntity() != attacker) {
            // A non-arrow projectile yields EMPTY here, so it is classed as PHYSICAL_PROJECTILE.
            return arrowWeapon(source).getItem() instanceof ResonanceWeapon
                    ? RpgCombatRules.AttackKind.RESONANCE
                    : RpgCombatRules.AttackKind.PHYSICAL_PROJECTILE;
        }
        return RpgCombatRules.AttackKind.MELEE;
    }

    private static ItemStack arrowWeapon(DamageSource source) {
        if (source.getDirectEntity() instanceof AbstractArrow arrow) {
            ItemStack weapon = arrow.getWeaponItem();
            if (weapon != null) {
                return weapon;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Counts the distinct paths other than the attacker's own among qualifying teammates. With
     * three real paths, the result can never exceed 2.
     */
    private static int nearbyDifferentPaths(ServerPlayer attacker, RpgSpecialization ownPath) {
        // && binds tighter than ||, so only an isolated arena that is not Sky Islands blocks the
        // bonus; a NONE attacker always gets 0.
        if (ownPath == RpgSpecialization.NONE || ClassArena.isolated(attacker) && !SkyIslands.active(attacker)) {
            return 0;
        }
        RpgTeam team = RpgTeamState.get(attacker.level().getServer()).membership(attacker.getUUID());
        if (team == null) {
            return 0;
        }
        // Comparing squared distances avoids a square root: 24 × 24 = 576.
        double rangeSquared = RpgCombatRules.TEAM_SYNERGY_RADIUS * RpgCombatRules.TEAM_SYNERGY_RADIUS;
        EnumSet<RpgSpecialization> paths = EnumSet.noneOf(RpgSpecialization.class);
        for (ServerPlayer candidate : attacker.level().getServer().getPlayerList().getPlayers()) {
            // A teammate counts only when they are alive, playing, connected, in the same level,
            // within range, visible to the attacker, and not downed, astral or account-blocked.
            if (candidate != attacker
                    && candidate.isAlive()
                    && !candidate.isSpectator()
                    && !candidate.isCreative()
                    && !candidate.hasDisconnected()
                    && candidate.level() == attacker.level()
                    && team.contains(candidate.getUUID())
                    && !(candidate.distanceToSqr(attacker) > rangeSquared)
                    && !WoundedService.down(candidate)
                    && !AstralRuntime.active(candidate)
                    && !AccountRuntime.blocked(candidate)
                    && attacker.hasLineOfSight(candidate)) {
                RpgSpecialization path = PlayerSpecializationAttachments.getOrCreate(candidate);
                if (path != RpgSpecialization.NONE && path != ownPath) {
                    paths.add(path);
                }
            }
        }
        return paths.size();
    }
}
