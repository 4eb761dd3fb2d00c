/*
 * Carries a beacon's integrity to clients as visibility, damage in half-units and the repair time.
 * The canonical constructor rejects inconsistent combinations, such as damage without a repair
 * time. Remaining integrity and a translation key for intact, damaged or critical are derived from
 * the damage count.
 */
package dev.braritec.rpg.territory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Beacon integrity state as sent over the network. */
public record BeaconIntegritySummary(boolean visible, int damageHalfUnits,
        long repairsAtMillis) {
    /**
     * Full integrity equals the half-units required for the maximum siege tier.
     */
    public static final int MAX_HALF_UNITS =
            SiegeTierRules.Tier.MAXIMUM.requiredHalfUnits();
    public static final int CRITICAL_HALF_UNITS = 40;

    public static final StreamCodec<RegistryFriendlyByteBuf, BeaconIntegritySummary> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, BeaconIntegritySummary::visible,
                    ByteBufCodecs.VAR_INT, BeaconIntegritySummary::damageHalfUnits,
                    ByteBufCodecs.VAR_LONG, BeaconIntegritySummary::repairsAtMillis,
                    BeaconIntegritySummary::new);

    public BeaconIntegritySummary {
        // Damage must stay below the maximum, so a summary never shows zero remaining. A hidden
        // summary carries no data, and a repair time is present exactly when there is damage.
        if (damageHalfUnits < 0 || damageHalfUnits >= MAX_HALF_UNITS || repairsAtMillis < 0L
                || !visible && (damageHalfUnits != 0 || repairsAtMillis != 0L)
                || damageHalfUnits == 0 && repairsAtMillis != 0L
                || damageHalfUnits > 0 && repairsAtMillis == 0L) {
            throw new IllegalArgumentException("invalid beacon integrity summary");
        }
    }

    public int remainingHalfUnits() {
        return MAX_HALF_UNITS - damageHalfUnits;
    }

    public String stateTranslationKey() {
        if (damageHalfUnits == 0) {
            return "beacon_ui.braritec_rpg.integrity.intact";
        }
        // 40 or more damage half-units counts as critical, so 39 is still only damaged.
        return damageHalfUnits >= CRITICAL_HALF_UNITS
                ? "beacon_ui.braritec_rpg.integrity.critical"
                : "beacon_ui.braritec_rpg.integrity.damaged";
    }

    public static BeaconIntegritySummary hidden() {
        return new BeaconIntegritySummary(false, 0, 0L);
    }

    public static BeaconIntegritySummary intact() {
        return new BeaconIntegritySummary(true, 0, 0L);
    }
}
