/*
 * Credits Astronomy for sky observations that SkyService completes. An observation names its keys
 * (the event, the season and, for starry nights, the moon phase). The first time a player records
 * a given combination it is a discovery worth a one-time award; any completed observation also
 * counts as regular sky work, at most once every ten minutes for the same event, so looking away
 * and back at the same sky cannot be farmed.
 */
package dev.braritec.rpg.profession;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class ProfessionAstronomy {
    /**
     * Ten minutes between two credited observations of the same sky event.
     */
    private static final long OBSERVATION_MILLIS = 10 * 60_000L;

    private ProfessionAstronomy() {}

    /**
     * changed is true when the observation added something new to the player's sky record.
     */
    public static void observed(ServerPlayer player, List<String> keys, boolean changed) {
        if (player == null || keys == null || keys.isEmpty() || !ProfessionWork.ready() || ProfessionWork.invalid(player)) return;
        String identity = String.join("|", keys);
        if (changed) ProfessionEvidence.discovery(player, Profession.ASTRONOMY, "sky_phenomenon", identity);
        if (ProfessionEvidence.interval(player, "sky_observation:" + keys.getFirst(), OBSERVATION_MILLIS))
            ProfessionEvidence.event(player, Profession.ASTRONOMY, "sky_observation", 6, 1);
    }
}
