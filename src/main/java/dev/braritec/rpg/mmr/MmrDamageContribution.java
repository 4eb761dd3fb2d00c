/*
 * One attacker's damage against one victim, as kept in MmrCombatTracker's per-victim ledger:
 * the attacker's UUID and last scoreboard name, the damage added up over every hit, and the wall
 * clock time of the latest hit. Records are immutable; add returns the updated record.
 */
package dev.braritec.rpg.mmr;

import java.util.Objects;
import java.util.UUID;

public record MmrDamageContribution(UUID playerId, String name, float damage, long lastHitMillis) {
    /**
     * Damage must be finite and non-negative, so a sum can never turn a share negative.
     */
    public MmrDamageContribution {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(name, "name");
        if (!Float.isFinite(damage) || damage < 0.0F) {
            throw new IllegalArgumentException("Invalid MMR damage contribution");
        }
    }

    /**
     * Adds a hit: the damage is summed, the time moves to now (never backwards), and the name is
     * refreshed. Non-finite or negative damage adds nothing but still refreshes the hit.
     */
    public MmrDamageContribution add(float amount, long now, String latestName) {
        float added = Float.isFinite(amount) && amount > 0.0F ? amount : 0.0F;
        return new MmrDamageContribution(playerId, latestName == null ? name : latestName,
                Math.min(Float.MAX_VALUE, damage + added), Math.max(lastHitMillis, now));
    }
}
