/*
 * Returns every allocated attribute point to the available pool and clears all primary attributes
 * in one new snapshot. It reports NOTHING_TO_RESET when nothing is allocated and NUMERIC_LIMIT
 * when the pool would leave the int range.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.attributes.PrimaryAttributes;

import java.util.Objects;

/**
 * Servicio autoritativo de reawaking: regresa atributos al pool.
 */
public final class AttributeRespecService {
    private AttributeRespecService() {
    }

    public static Result reset(PlayerProgressionData current) {
        Objects.requireNonNull(current, "current");
        long allocated = current.primaryAttributes().totalPoints();
        if (allocated == 0L) {
            return new Result(Status.NOTHING_TO_RESET, current);
        }
        // The sum is taken in long and checked before the int cast, so for example
        // Integer.MAX_VALUE available plus 1 allocated is rejected instead of wrapping.
        long available = current.availableAttributePoints() + allocated;
        if (available > Integer.MAX_VALUE) {
            return new Result(Status.NUMERIC_LIMIT, current);
        }
        // Spent drops by the refunded amount but is floored at zero, so a spent counter below the
        // allocated total becomes 0.
        int spent = (int) Math.max(0L, current.spentAttributePoints() - allocated);
        // freeBalanceRespec is always written false here, while the purchase service copies it
        // unchanged.
        return new Result(Status.SUCCESS, new PlayerProgressionData(
                4,
                current.rpgRank(),
                (int) available,
                spent,
                PrimaryAttributes.empty(),
                current.highestVanillaLevel(),
                false));
    }

    public enum Status {
        SUCCESS,
        NOTHING_TO_RESET,
        NUMERIC_LIMIT
    }

    public record Result(Status status, PlayerProgressionData data) {
        public boolean succeeded() {
            return status == Status.SUCCESS;
        }
    }
}
