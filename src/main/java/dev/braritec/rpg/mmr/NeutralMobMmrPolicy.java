/*
 * Holds pure boolean rules for neutral-versus-hostile kills. The killer must be neutral and not in
 * an active reciprocal formation, the victim must be hostile and not neutral, and the two must not
 * be allied.
 */
package dev.braritec.rpg.mmr;

final class NeutralMobMmrPolicy {
    private NeutralMobMmrPolicy() {
    }

    static boolean canOwnRating(boolean neutralType) {
        return neutralType;
    }

    static boolean eligibleKiller(boolean neutralType, boolean activeReciprocalFormation) {
        return canOwnRating(neutralType) && !activeReciprocalFormation;
    }

    static boolean eligibleVictim(boolean hostileEnemy, boolean neutralType) {
        // A type flagged both hostile and neutral is never an eligible victim.
        return hostileEnemy && !neutralType;
    }

    static boolean eligibleEncounter(
            boolean neutralKiller,
            boolean killerInActiveReciprocalFormation,
            boolean hostileVictim,
            boolean neutralVictim,
            boolean allied
    ) {
        return eligibleKiller(neutralKiller, killerInActiveReciprocalFormation)
                && eligibleVictim(hostileVictim, neutralVictim)
                && !allied;
    }
}
