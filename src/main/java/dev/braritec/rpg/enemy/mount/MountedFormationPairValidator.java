/*
 * Confirms that two formation records describe the same mounted pair from opposite sides.
 */
package dev.braritec.rpg.enemy.mount;

import java.util.UUID;

public final class MountedFormationPairValidator {
    private MountedFormationPairValidator() {}

    /**
     * The pair counts only when each names the other's entity id, both share one formation id,
     * they hold different roles, and profile, neutral flag and threat rating agree. A null other
     * is rejected; self must not be null.
     */
    public static boolean reciprocal(UUID selfId, MountedFormationData self, UUID companionEntityId, MountedFormationData other) {
        return other != null
                && self.companionId().equals(companionEntityId)
                && other.companionId().equals(selfId)
                && self.formationId().equals(other.formationId())
                && self.role() != other.role()
                && self.compatibilityProfileId().equals(other.compatibilityProfileId())
                && self.neutralMount() == other.neutralMount()
                && self.combinedThreatMmr() == other.combinedThreatMmr();
    }
}
