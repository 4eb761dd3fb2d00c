/*
 * Carries a claim's siege status to clients: whether a siege is active, when it ends in epoch
 * milliseconds, and how many attackers and structures are involved. The stream codec sends the
 * four fields in declaration order, using variable-length encoding for the numbers.
 */
package dev.braritec.rpg.territory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SiegeSessionSummary(boolean active, long expiresAtMillis, int attackerCount, int structureCount) {
    public static final StreamCodec<RegistryFriendlyByteBuf, SiegeSessionSummary> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SiegeSessionSummary::active,
                    ByteBufCodecs.VAR_LONG, SiegeSessionSummary::expiresAtMillis,
                    ByteBufCodecs.VAR_INT, SiegeSessionSummary::attackerCount,
                    ByteBufCodecs.VAR_INT, SiegeSessionSummary::structureCount, SiegeSessionSummary::new);
    /**
     * No field may be negative, and nonzero attacker or structure counts require active to be
     * true; an inactive summary with counts is rejected.
     */
    public SiegeSessionSummary {
        if (expiresAtMillis < 0L || attackerCount < 0 || structureCount < 0
                || attackerCount > 0 && !active || structureCount > 0 && !active)
            throw new IllegalArgumentException("Invalid siege session summary");
    }
    public static SiegeSessionSummary inactive() { return new SiegeSessionSummary(false, 0L, 0, 0); }
}
