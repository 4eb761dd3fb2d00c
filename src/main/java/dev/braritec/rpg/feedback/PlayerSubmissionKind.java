/*
 * Submission kinds; byId wraps any int, so 4 gives BUG_REPORT and -1 BALANCE.
 */
package dev.braritec.rpg.feedback;

public enum PlayerSubmissionKind {
    FEEDBACK,
    BUG_REPORT,
    BALANCE;

    public static PlayerSubmissionKind byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
