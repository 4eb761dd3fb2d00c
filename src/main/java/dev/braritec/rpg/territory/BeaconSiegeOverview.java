/*
 * Pairs a siege session summary with a beacon integrity summary so both travel as one networked
 * value inside BeaconProtectionSnapshot. The session accessors are passed through so callers do
 * not have to reach into the nested summary.
 */
package dev.braritec.rpg.territory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BeaconSiegeOverview(
        SiegeSessionSummary session,
        BeaconIntegritySummary integrity
) {
    public static final StreamCodec<RegistryFriendlyByteBuf, BeaconSiegeOverview> STREAM_CODEC = StreamCodec.composite(
            SiegeSessionSummary.STREAM_CODEC, BeaconSiegeOverview::session,
            BeaconIntegritySummary.STREAM_CODEC, BeaconSiegeOverview::integrity,
            BeaconSiegeOverview::new
    );

    /**
     * Both parts are required; null is rejected so the accessors below can always delegate.
     */
    public BeaconSiegeOverview {
        if (session == null || integrity == null) {
            throw new IllegalArgumentException("invalid beacon siege overview");
        }
    }

    public boolean active() {
        return session.active();
    }

    public long expiresAtMillis() {
        return session.expiresAtMillis();
    }

    public int attackerCount() {
        return session.attackerCount();
    }

    public int structureCount() {
        return session.structureCount();
    }

    /**
     * Pairs the inactive session with hidden integrity, the form used by the snapshot's inactive
     * factories and safe to send to non-owners.
     */
    public static BeaconSiegeOverview inactive() {
        return new BeaconSiegeOverview(SiegeSessionSummary.inactive(), BeaconIntegritySummary.hidden());
    }
}
