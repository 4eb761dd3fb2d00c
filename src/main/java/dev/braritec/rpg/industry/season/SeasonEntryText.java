/*
 * Builds the Spanish player-facing text for a season: the countdown to the next reset, the reset
 * date in UTC, and the entry confirmation. Countdown values are rounded up to whole days, hours or
 * minutes. Rule lines and summaries come from MechanicalRules, keyed by the mode id.
 */
package dev.braritec.rpg.industry.season;

import dev.braritec.rpg.permissions.MechanicalRules;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

public final class SeasonEntryText {
    public static String remaining(long deadline, long now) {
        long left = Math.max(0, deadline - now);
        if (left == 0) return "Reiniciando…";
        // Each unit rounds up. For 25 hours (90,000,000 ms), ceil gives 1 + 89,999,999 /
        // 86,400,000 = 2 días, so the time left is never understated.
        if (left >= 86_400_000) {
            long d = ceil(left, 86_400_000);
            return "Reinicio en " + d + (d == 1 ? " día" : " días");
        }
        if (left >= 3_600_000) return "Reinicio en " + ceil(left, 3_600_000) + " h";
        if (left >= 60_000) return "Reinicio en " + ceil(left, 60_000) + " min";
        return "Reinicio en <1 min";
    }

    /**
     * Integer ceiling division that holds only for value ≥ 1; callers always pass at least 60,000.
     */
    private static long ceil(long value, long unit) {
        return 1 + (value - 1) / unit;
    }

    public static String date(long deadline) {
        return Instant.ofEpochMilli(deadline).atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm 'UTC'"));
    }

    public static List<String> lines(SeasonMode mode, long deadline, long now) {
        return MechanicalRules.entrance(mode.id, deadline, now);
    }

    public static String confirmation(SeasonMode mode, long deadline) {
        var rules = MechanicalRules.destination(mode.id);
        return mode.label + " · " + String.join(" · ", rules.summary()) + "\n" + MechanicalRules.SEASON_DEATH.consequence()
                + " Reinicio: " + date(deadline) + ".\n" + MechanicalRules.FIRST_ENTRY.detail();
    }

    private SeasonEntryText() {
    }
}
