/*
 * Awards a rating gain to a neutral mob that kills a hostile mob, at most once per victim.
 * resolveHostileDeath first filters out non-mob killers, self-kills, mobs owned by a player with
 * creative history, and encounters the policy rejects. It then initialises both profiles and
 * checks the world state for an already processed result id built from the victim's UUID. Finally
 * it commits the updated killer profile under that id, returning true only when the commit
 * succeeds.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.enemy.mount.MountedFormationAttachments;
import dev.braritec.rpg.neutral.NeutralMobTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class NeutralMobMmrService {
    private static boolean initialized;

    private NeutralMobMmrService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("Progresion Elo de mobs neutrales registrada.");
    }

    public static boolean resolveHostileDeath(Mob victim, Entity responsible) {
        if (!(responsible instanceof Mob killer) || killer == victim) {
            return false;
        }
        if (killer instanceof OwnableEntity ownable
                && ownable.getRootOwner() instanceof ServerPlayer owner
                && MmrService.hasCreativeHistory(owner)) {
            return false;
        }
        boolean allied = killer.isAlliedTo(victim) || victim.isAlliedTo(killer);
        if (!NeutralMobMmrPolicy.eligibleEncounter(
                NeutralMobTypes.isNeutral(killer),
                MountedFormationAttachments.isActiveReciprocalFormation(killer),
                victim instanceof Enemy,
                NeutralMobTypes.isNeutral(victim),
                allied
        )) {
            return false;
        }
        MobMmrProfile current = MobMmrService.ensureInitialized(killer);
        MobMmrProfile victimMmr = MobMmrService.ensureInitialized(victim);
        if (current == null || victimMmr == null) {
            return false;
        }
        MmrWorldState state = MmrStateRepository.state(killer.level().getServer());
        // The id depends on the victim alone, so the first killer to resolve claims the result and
        // later calls for the same victim return false.
        if (state.hasProcessed(MmrResultIds.neutralHostileKill(victim.getUUID()))) {
            return false;
        }
        MobMmrProfile updated = current.withHostileVictory(victimMmr.rating());
        boolean committed = state.commitNeutralHostileVictory(
                MmrResultIds.neutralHostileKill(victim.getUUID()),
                updated
        );
        // Identity reconciliation runs only after the world state accepted the commit.
        if (committed) {
            MobMmrService.reconcileIdentity(killer);
        }
        return committed;
    }

    /**
     * Prefers the persistent snapshot, then the staged pre-death threat, then the post-death
     * fallback. For example, (null, 1200, 900) returns 1200.
     */
    static int selectVictimRating(MobThreatSnapshot persistentThreat, Integer premortemThreat, int postmortemFallback) {
        if (persistentThreat != null) {
            return persistentThreat.threatMmr();
        }
        return premortemThreat == null ? postmortemFallback : premortemThreat;
    }
}
