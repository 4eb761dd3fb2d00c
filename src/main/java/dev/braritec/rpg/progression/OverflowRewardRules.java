/*
 * Resolves one roll by matching a basis point in [0, SCALE) against cumulative per-type chances in
 * enum declaration order. The result is the type whose band holds the point, or no reward if it
 * lies past every band.
 */
package dev.braritec.rpg.progression;

import java.util.Objects;

/** El siguiente drop baja su probabilidad y no cambia histórico ya otorgado. */
public final class OverflowRewardRules {
    private OverflowRewardRules() {
    }

    public static Result roll(OverflowRewardData current, int basisPoint) {
        Objects.requireNonNull(current, "current");
        if (basisPoint < 0 || basisPoint >= OverflowRewardData.SCALE) {
            throw new IllegalArgumentException("Roll outside basis-point scale");
        }
        // With initial odds, 0-199 is golden apple, 200-599 diamond, 600-999 emerald, 1000-1099
        // totem, 1100-1299 TNT, and 1300 or more falls through to nothing.
        int cursor = 0;
        for (OverflowRewardType type : OverflowRewardType.values()) {
            cursor += current.chanceBasisPoints(type);
            if (basisPoint < cursor) {
                return new Result(type, current.record(type));
            }
        }
        return new Result(null, current.recordNothing());
    }

    /**
     * reward is null when the roll won nothing; awarded() tests exactly that.
     */
    public record Result(OverflowRewardType reward, OverflowRewardData data) {
        public boolean awarded() {
            return reward != null;
        }
    }
}
