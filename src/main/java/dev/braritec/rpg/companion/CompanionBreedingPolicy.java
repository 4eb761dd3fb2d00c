/*
 * Decides whether two wolf companion records may breed, and builds the child record. Both records
 * must exist and share an owner, and each must hold exactly WOLF_RESERVE_MAX reserve. Both wolves
 * must also be tame and adult. Building the child is delegated to CompanionData.inherited.
 */
package dev.braritec.rpg.companion;

import java.util.UUID;

public final class CompanionBreedingPolicy {
    private CompanionBreedingPolicy() {
    }

    static boolean eligible(
            CompanionData firstData,
            CompanionData secondData,
            boolean bothTame,
            boolean bothAdults
    ) {
        return firstData != null
                && secondData != null
                && bothTame
                && bothAdults
                && firstData.ownerId().equals(secondData.ownerId())
                && firstData.breedingReserve() == CompanionData.WOLF_RESERVE_MAX
                && secondData.breedingReserve() == CompanionData.WOLF_RESERVE_MAX;
    }

    static CompanionData child(CompanionData firstData, CompanionData secondData, UUID childId) {
        return CompanionData.inherited(firstData, secondData, childId);
    }
}
