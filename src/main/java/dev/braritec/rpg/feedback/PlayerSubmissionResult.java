/*
 * Outcomes of a feedback submission; byId maps any integer onto a constant with floorMod, so -1
 * gives NOT_ELIGIBLE.
 */
package dev.braritec.rpg.feedback;

public enum PlayerSubmissionResult {
    ACCEPTED,
    TOO_SHORT,
    TOO_LONG,
    RATE_LIMITED,
    OFFICIAL_ONLY,
    UNAUTHORIZED,
    INVALID_BALANCE,
    STORAGE_ERROR,
    NOT_ELIGIBLE;

    public static PlayerSubmissionResult byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
