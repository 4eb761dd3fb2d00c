/*
 * Balance questionnaire topics; byId wraps any int, so -1 gives PROGRESSION and 9 gives OVERALL.
 */
package dev.braritec.rpg.feedback;

public enum BalanceFeedbackTopic {
    OVERALL,
    THIRST,
    ENERGY,
    MMR,
    ENEMIES,
    REWARDS,
    NUTRITION,
    SEASONS,
    PROGRESSION;

    public static BalanceFeedbackTopic byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
