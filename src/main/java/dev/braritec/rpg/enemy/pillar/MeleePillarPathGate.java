/*
 * Counts consecutive blocked path probes for a single target UUID and saturates at
 * REQUIRED_FAILED_PATH_CHECKS.
 */
package dev.braritec.rpg.enemy.pillar;

import java.util.UUID;

/// Pure hysteresis used by the goal. Only three consecutive failed probes,
/// spaced by ten ticks in the caller, allow the construction path.
final class MeleePillarPathGate {
    private UUID targetId;
    private int consecutiveFailures;

    boolean record(UUID newTargetId, boolean blocked) {
        // targetId starts as null, so the first call always counts as a new target. newTargetId
        // must not be null.
        if (!newTargetId.equals(this.targetId)) {
            this.targetId = newTargetId;
            this.consecutiveFailures = 0;
        }
        if (!blocked) {
            this.consecutiveFailures = 0;
            return false;
        }
        // The cap keeps the count at 3 while probes stay blocked, so each further blocked probe
        // keeps returning true.
        this.consecutiveFailures = Math.min(
                MeleePillarRules.REQUIRED_FAILED_PATH_CHECKS,
                this.consecutiveFailures + 1);
        return this.consecutiveFailures >= MeleePillarRules.REQUIRED_FAILED_PATH_CHECKS;
    }

    void reset() {
        this.consecutiveFailures = 0;
    }

    int consecutiveFailures() {
        return this.consecutiveFailures;
    }
}
