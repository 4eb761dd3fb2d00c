/*
 * Works out a shared difficulty rating for an encounter from the players around a point. The
 * average method collects the eligible players in range and picks one anchor among them. It then
 * averages a caller-supplied rating over every nearby player that linked accepts as a partner of
 * that anchor. The shared-base test starts as always false and stays that way until bases installs
 * a predicate.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.team.RpgTeamState;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Shared difficulty cohorts. Averages the rating of nearby players that are linked to an anchor
 * player by alliance, scoreboard team or shared base.
 */
public final class CohortDifficulty {
    /**
     * Default predicate that never links anyone, so only alliance, scoreboard team or identity
     * count until bases is called.
     */
    private static BiPredicate<ServerPlayer, ServerPlayer> sharedBase = (a, b) -> false;

    public static void bases(BiPredicate<ServerPlayer, ServerPlayer> value) {
        sharedBase = value;
    }

    /** Encounter membership never crosses realms; team, ally, or base relation is explicit. */
    public static boolean linked(ServerPlayer a, ServerPlayer b) {
        // Checked first, so players in different levels are never linked, even when they are
        // allied or on one team.
        if (a.level() != b.level()) return false;
        // The a == b case makes every player linked to itself, and the team clause needs a
        // non-null team on a.
        return a == b || RpgTeamState.get(a.level().getServer()).allied(a.getUUID(), b.getUUID())
                || a.getTeam() != null && a.getTeam().equals(b.getTeam()) || sharedBase.test(a, b);
    }

    public static int average(ServerLevel level, BlockPos origin, int radius, ServerPlayer reference,
                              ToIntFunction<ServerPlayer> rating, int fallback) {
        Vec3 center = Vec3.atCenterOf(origin);
        // The radius is squared to compare with distanceToSqr, and a negative radius counts as
        // zero, so only players exactly at the centre qualify.
        double range = (double) Math.max(0, radius) * Math.max(0, radius);
        List<ServerPlayer> nearby = level.players().stream().filter(p -> p.isAlive() && !p.isSpectator()
                && p.distanceToSqr(center) <= range).toList();
        // The reference player anchors the cohort only when it is itself in range. Otherwise the
        // nearest player is chosen, and an equal distance is broken by UUID order so the choice is
        // stable.
        ServerPlayer anchor = reference != null && nearby.contains(reference) ? reference
                : nearby.stream().min(Comparator.comparingDouble((ServerPlayer p) -> p.distanceToSqr(center))
                .thenComparing(ServerPlayer::getUUID)).orElse(null);
        if (anchor == null) return fallback;
        // The anchor always links to itself, so the average covers at least one rating. The int
        // cast truncates, so ratings 3 and 4 average to 3.5 and return 3.
        return (int) nearby.stream().filter(p -> linked(anchor, p)).mapToInt(rating).average()
                .orElse(fallback);
    }

    private CohortDifficulty() {
    }
}
