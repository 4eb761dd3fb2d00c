/*
 * Spends one available attribute point to raise a single primary attribute and returns a Result.
 * On failure the Result holds the untouched input snapshot; on success it holds a new
 * PlayerProgressionData. Checks run in a fixed order (no points, attribute already at 20 or more,
 * spent-counter overflow), and the first one that fails decides the status.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;

import java.util.Objects;

/**
 * Servidor autoritativo para gasto manual de atributos.
 */
public final class AttributePurchaseService {
    public static final int POINT_COST = 1;

    private AttributePurchaseService() {
    }

    public static Result purchase(PlayerProgressionData current, PrimaryAttribute attribute) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(attribute, "attribute");
        if (current.availableAttributePoints() < POINT_COST) {
            return new Result(Status.NO_AVAILABLE_POINTS, current);
        }
        // The cap is tested on the current value, so an attribute at 19 can still rise to 20 but
        // never past it.
        if (current.primaryAttributes().value(attribute) >= 20) {
            return new Result(Status.ATTRIBUTE_AT_CAP, current);
        }
        // Guards the addition below so spentAttributePoints cannot wrap past Integer.MAX_VALUE.
        if (current.spentAttributePoints() > Integer.MAX_VALUE - POINT_COST) {
            return new Result(Status.NUMERIC_LIMIT, current);
        }

        PrimaryAttributes allocated = current.primaryAttributes().increment(attribute);
        // Available, spent and the attribute change together in one new snapshot, and every other
        // field is copied from current.
        PlayerProgressionData updated = new PlayerProgressionData(
                4,
                current.rpgRank(),
                current.availableAttributePoints() - POINT_COST,
                current.spentAttributePoints() + POINT_COST,
                allocated,
                current.highestVanillaLevel(),
                current.freeBalanceRespec());
        return new Result(Status.SUCCESS, updated);
    }

    public enum Status {
        SUCCESS,
        NO_AVAILABLE_POINTS,
        ATTRIBUTE_AT_CAP,
        NUMERIC_LIMIT
    }

    /**
     * A failed Result still carries usable data, namely the original snapshot, so storing data()
     * is harmless whatever the status.
     */
    public record Result(Status status, PlayerProgressionData data) {
        public boolean succeeded() {
            return status == Status.SUCCESS;
        }
    }
}
