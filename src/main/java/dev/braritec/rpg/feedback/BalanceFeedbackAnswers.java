/*
 * Immutable answers to the balance questionnaire, where each score is 0 for unanswered or 1 to 5,
 * and the constructor rejects other scores or a null topic. OfficialFeedbackPolicy requires
 * complete() for balance submissions and empty() for every other kind.
 */
package dev.braritec.rpg.feedback;

public record BalanceFeedbackAnswers(
        BalanceFeedbackTopic topic,
        int difficulty,
        int fatigue,
        int rewards,
        int progressionPace,
        boolean exploitConcern) {

    public static final BalanceFeedbackAnswers NONE = new BalanceFeedbackAnswers(
            BalanceFeedbackTopic.OVERALL, 0, 0, 0, 0, false);

    public BalanceFeedbackAnswers {
        if (topic == null) {
            throw new IllegalArgumentException("Balance feedback topic is required");
        }
        if (!validScore(difficulty) || !validScore(fatigue)
                || !validScore(rewards) || !validScore(progressionPace)) {
            throw new IllegalArgumentException("Balance scores must be zero or between 1 and 5");
        }
    }

    public static BalanceFeedbackAnswers balancedDefaults() {
        return new BalanceFeedbackAnswers(BalanceFeedbackTopic.OVERALL, 3, 3, 3, 3, false);
    }

    /**
     * True only when all four scores were answered; topic and exploitConcern play no part.
     */
    public boolean complete() {
        return difficulty >= 1 && fatigue >= 1 && rewards >= 1 && progressionPace >= 1;
    }

    /**
     * Record equality with NONE, meaning topic OVERALL, all zeros and no exploit concern;
     * balancedDefaults() is complete, not empty.
     */
    public boolean empty() {
        return equals(NONE);
    }

    private static boolean validScore(int value) {
        return value >= 0 && value <= 5;
    }
}
