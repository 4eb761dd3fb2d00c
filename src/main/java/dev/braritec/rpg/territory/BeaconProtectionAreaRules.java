/*
 * Maps a beacon's pyramid levels to a square claim side length, with a larger size for a full
 * netherite level-four base, and splits a size into offsets around the beacon. Only the listed
 * sizes are accepted, so any other size throws when converted to radii.
 */
package dev.braritec.rpg.territory;

import java.util.Set;

/** Beacon protection extents by beacon level and full netherite base. */
public final class BeaconProtectionAreaRules {
    public static final int LEVEL_ONE_SIZE = 32;
    public static final int LEVEL_TWO_SIZE = 48;
    public static final int LEVEL_THREE_SIZE = 64;
    public static final int LEVEL_FOUR_SIZE = 96;
    public static final int FULL_NETHERITE_LEVEL_FOUR_SIZE = 256;
    private static final Set<Integer> VALID_SIZES = Set.of(
            LEVEL_ONE_SIZE, LEVEL_TWO_SIZE, LEVEL_THREE_SIZE,
            LEVEL_FOUR_SIZE, FULL_NETHERITE_LEVEL_FOUR_SIZE);

    private BeaconProtectionAreaRules() {
    }

    public static int areaSize(int beaconLevels, boolean fullNetheriteLevelFour) {
        // The netherite size needs four or more levels; below that the flag is ignored.
        if (beaconLevels >= 4 && fullNetheriteLevelFour) {
            return FULL_NETHERITE_LEVEL_FOUR_SIZE;
        }
        // Levels below 1 count as 1, and levels above 4 count as 4.
        return switch (Math.clamp(beaconLevels, 1, 4)) {
            case 1 -> LEVEL_ONE_SIZE;
            case 2 -> LEVEL_TWO_SIZE;
            case 3 -> LEVEL_THREE_SIZE;
            default -> LEVEL_FOUR_SIZE;
        };
    }

    public static boolean validSize(int areaSize) {
        return VALID_SIZES.contains(areaSize);
    }

    public static int negativeRadius(int areaSize) {
        if (!validSize(areaSize)) {
            throw new IllegalArgumentException("Unsupported beacon claim area");
        }
        return areaSize / 2;
    }

    public static int positiveRadius(int areaSize) {
        // Making the positive side one less keeps the side length exact: size 48 gives −24 to +23,
        // which is 48 blocks including the beacon column.
        return negativeRadius(areaSize) - 1;
    }
}
