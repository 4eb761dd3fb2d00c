/*
 * Describes one official game mode and checks it on construction. The constructor trims and
 * lowercases id and dimensionId, then rejects a bad id, a missing kind, a malformed dimension of
 * the form namespace:path, and a queued flag that disagrees with the kind.
 */
package dev.braritec.rpg.official;

import java.util.Locale;
import java.util.regex.Pattern;

public record OfficialGameMode(
    String id,
    Kind kind,
    boolean queued,
    String dimensionId
) {
    public enum Kind {LOBBY, SURVIVAL, ARENA}

    /**
     * Ids run from 3 to 32 characters, using only lowercase letters, digits and underscores.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_]{3,32}");

    public OfficialGameMode {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        dimensionId = dimensionId == null ? "" : dimensionId.trim().toLowerCase(Locale.ROOT);
        if (!VALID_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid official mode id");
        }
        if (kind == null) throw new IllegalArgumentException("Official mode kind is required");
        if (!dimensionId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid official mode dimension");
        }
        // queued must be true exactly for ARENA. A queued lobby and an unqueued arena both throw.
        if (queued != (kind == Kind.ARENA)) {
            throw new IllegalArgumentException("Only arena modes may use a gameplay queue");
        }
    }
}
