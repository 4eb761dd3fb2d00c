/*
 * Cleans and checks the free-text part of a player submission and matches the balance answers to
 * the submission kind.
 */
package dev.braritec.rpg.feedback;

public final class OfficialFeedbackPolicy {
    public static final int MIN_MESSAGE_LENGTH = 8;
    public static final int MAX_MESSAGE_LENGTH = 1_200;

    private OfficialFeedbackPolicy() {
    }

    public static String normalize(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder output = new StringBuilder(Math.min(input.length(), MAX_MESSAGE_LENGTH));
        // Carriage returns and control characters other than newline and tab are dropped.
        // Appending stops once the text exceeds 1,200 characters, keeping at most 1,201, so an
        // over-long message still reaches validate as TOO_LONG unless stripping trims it.
        for (int index = 0; index < input.length() && output.length() <= MAX_MESSAGE_LENGTH; index++) {
            char character = input.charAt(index);
            if (character == '\r') {
                continue;
            }
            if (character == '\n' || character == '\t' || !Character.isISOControl(character)) {
                output.append(character);
            }
        }
        return output.toString().strip();
    }

    public static PlayerSubmissionResult validate(String normalized) {
        if (normalized.length() < MIN_MESSAGE_LENGTH) {
            return PlayerSubmissionResult.TOO_SHORT;
        }
        if (normalized.length() > MAX_MESSAGE_LENGTH) {
            return PlayerSubmissionResult.TOO_LONG;
        }
        return PlayerSubmissionResult.ACCEPTED;
    }

    public static PlayerSubmissionResult validate(
            PlayerSubmissionKind kind,
            String normalized,
            BalanceFeedbackAnswers balance) {
        PlayerSubmissionResult message = validate(normalized);
        if (message != PlayerSubmissionResult.ACCEPTED) {
            return message;
        }
        // Reached only after the message passes; a null kind or null answers count as invalid
        // balance.
        if (kind == null || balance == null) {
            return PlayerSubmissionResult.INVALID_BALANCE;
        }
        if (kind == PlayerSubmissionKind.BALANCE) {
            return balance.complete()
                    ? PlayerSubmissionResult.ACCEPTED
                    : PlayerSubmissionResult.INVALID_BALANCE;
        }
        // Feedback and bug reports must carry no balance answers at all, meaning exactly NONE.
        return balance.empty() ? PlayerSubmissionResult.ACCEPTED : PlayerSubmissionResult.INVALID_BALANCE;
    }
}
