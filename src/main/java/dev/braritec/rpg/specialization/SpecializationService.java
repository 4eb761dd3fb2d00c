/*
 * Decides whether a player may pick a specialization by returning a Status; it changes no state
 * itself.
 */
package dev.braritec.rpg.specialization;

import dev.braritec.rpg.progression.PlayerProgressionData;

import java.util.Objects;

public final class SpecializationService {
    private SpecializationService() {
    }

    public static Status validate(
            PlayerProgressionData progression,
            RpgSpecialization current,
            RpgSpecialization requested) {
        Objects.requireNonNull(progression, "progression");
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(requested, "requested");
        // Order matters here: a player already on any path gets REQUIRES_RESPEC before attributes
        // are checked, even when they could not meet the new path's requirements.
        if (requested == RpgSpecialization.NONE) {
            return Status.INVALID_SELECTION;
        }
        if (current == requested) {
            return Status.ALREADY_SELECTED;
        }
        if (current != RpgSpecialization.NONE) {
            return Status.REQUIRES_RESPEC;
        }
        if (!requested.requirementsMet(progression.primaryAttributes())) {
            return Status.REQUIREMENTS_NOT_MET;
        }
        return Status.SUCCESS;
    }

    public enum Status {
        SUCCESS,
        INVALID_SELECTION,
        ALREADY_SELECTED,
        REQUIRES_RESPEC,
        REQUIREMENTS_NOT_MET
    }
}
