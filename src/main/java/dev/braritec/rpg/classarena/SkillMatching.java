/*
 * Picks players from a waiting queue for one match and computes rating changes afterwards. select
 * tries queued players one at a time as an anchor, in priority and arrival order. It gathers
 * others whose rating falls within a window that widens with the anchor's wait, keeps parties
 * whole, and returns the first group that fits the size limits. In team mode that group also needs
 * an even count and a split found by balanced. delta and multiDelta apply an Elo-style expected
 * score with a larger step for players with fewer than 10 games.
 */
package dev.braritec.rpg.classarena;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SkillMatching {
    /**
     * arrived and the now argument of select use the same time unit, with the wait windows given
     * in ticks; a higher priority is tried first, and group matters only in team mode.
     */
    public record Entry(UUID id, int rating, int priority, long arrived, String group) {}
    public record Match(List<UUID> ids, Map<UUID, Integer> teams) {}

    public static Match select(List<Entry> queue, int min, int max, boolean teams, long now) {
        // Returns null when no anchor yields a valid match, including when the queue is shorter
        // than min.
        if (queue.size() < min) return null;
        List<Entry> ordered = queue.stream().sorted(Comparator
            .comparingInt(Entry::priority).reversed().thenComparingLong(Entry::arrived)).toList();
        for (Entry anchor : ordered) {
            // The accepted rating gap widens with waiting time and opens fully after 2400 ticks.
            int range = (int) Math.min(800, 100 + Math.max(0, now - anchor.arrived()) / 20 * 8);
            if (now - anchor.arrived() >= 2400) range = 4000;
            int window = range;
            // The anchor sorts first, then the closest ratings, then the earliest arrivals, so the
            // greedy fill below favours the anchor and near ratings.
            List<Entry> nearby = ordered.stream()
                .filter(candidate -> Math.abs(candidate.rating() - anchor.rating()) <= window)
                .sorted(Comparator
                    .comparingInt((Entry candidate) -> candidate.id().equals(anchor.id()) ? 0 : 1)
                    .thenComparingInt(candidate -> Math.abs(candidate.rating() - anchor.rating()))
                    .thenComparingLong(Entry::arrived))
                .toList();
            // Insertion order is kept, so the anchor's cluster is considered first. Outside team
            // mode every player is a separate cluster keyed by their id.
            LinkedHashMap<String, List<Entry>> clusters = new LinkedHashMap<>();
            for (Entry e : nearby) clusters.computeIfAbsent(
                teams && e.group() != null ? e.group() : e.id().toString(), k -> new ArrayList<>()).add(e);
            // Drop groups that are only partly within range.
            if (teams) clusters.entrySet().removeIf(c -> ordered.stream()
                .filter(candidate -> Objects.equals(candidate.group(), c.getKey())).count() > c.getValue().size());
            ArrayList<Entry> selected = new ArrayList<>();
            for (List<Entry> group : clusters.values()) {
                // Whole clusters are added while the total stays within max; in team mode a party
                // larger than half of max is skipped, because it could not fit on one team.
                if (selected.size() + group.size() <= max && (!teams || group.size() <= max / 2))
                    selected.addAll(group);
            }
            // If the anchor's own cluster was dropped or did not fit, this anchor is abandoned for
            // the next one.
            if (selected.stream().noneMatch(candidate -> candidate.id().equals(anchor.id()))) continue;
            // Shrinks from the full selection down to min. In team mode it skips odd counts,
            // prefixes that cut through a party and counts that balanced cannot split.
            for (int count = selected.size(); count >= min; count--) {
                if (teams && count % 2 != 0) continue;
                List<Entry> candidates = selected.subList(0, count);
                if (teams && clusters.values().stream().anyMatch(g -> {
                    long n = g.stream().filter(candidates::contains).count();
                    return n > 0 && n != g.size();
                })) continue;
                Map<UUID, Integer> assignment = teams ? balanced(candidates) : Map.of();
                if (teams && assignment == null) continue;
                return new Match(candidates.stream().map(Entry::id).toList(), assignment);
            }
        }
        return null;
    }

    // Tries every even split (first entry fixed to team 0) that keeps groups together
    // and picks the one with the smallest rating difference.
    private static Map<UUID, Integer> balanced(List<Entry> entries) {
        // n is at most 12 here, which keeps the search to 4096 masks; a larger selection is
        // rejected.
        int n = entries.size(), best = -1;
        double difference = Double.MAX_VALUE;
        if (n > 12) return null;
        for (int mask = 0; mask < (1 << n); mask++) {
            // Bit 0 clear keeps entry 0 on team 0, which skips mirror-image splits, and exactly n
            // / 2 set bits gives equal team sizes.
            if ((mask & 1) != 0 || Integer.bitCount(mask) != n / 2) continue;
            boolean split = false;
            long[] sum = {0, 0};
            HashMap<String, Integer> groups = new HashMap<>();
            for (int i = 0; i < n; i++) {
                Entry e = entries.get(i);
                int t = (mask >> i) & 1;
                sum[t] += e.rating();
                if (e.group() != null) {
                    // The first member of a party fixes that party's team, and a later member on
                    // the other team rejects the mask.
                    Integer old = groups.putIfAbsent(e.group(), t);
                    if (old != null && old != t) {
                        split = true;
                        break;
                    }
                }
            }
            double d = Math.abs(sum[0] - sum[1]);
            // The strict less-than keeps the first mask on a tie. For ratings 1000, 1200, 1100,
            // 1100, mask 0b1100 gives 2200 against 2200 and wins with difference 0.
            if (!split && d < difference) {
                difference = d;
                best = mask;
            }
        }
        if (best < 0) return null;
        HashMap<UUID, Integer> result = new HashMap<>();
        for (int i = 0; i < n; i++) result.put(entries.get(i).id(), (best >> i) & 1);
        return Map.copyOf(result);
    }

    /**
     * Expected score is 1 / (1 + 10^((opponent - rating) / 400)). A win (score 1) between equal
     * 1500 ratings gives expected 0.5, so +16 with under 10 games or +10 after that.
     */
    public static int delta(int rating, int opponent, double score, int games) {
        double expected = 1.0 / (1.0 + Math.pow(10, (opponent - rating) / 400.0));
        return (int) Math.round((games < 10 ? 32 : 20) * (score - expected));
    }

    /**
     * Expected score is this player's 10^(rating / 400) divided by the sum of that value over
     * every entry in sides; it counts as a share only if sides also holds the player's own rating.
     */
    public static int multiDelta(double rating, List<Double> sides, double score, int games) {
        double own = Math.pow(10, rating / 400.0);
        double total = sides.stream().mapToDouble(v -> Math.pow(10, v / 400.0)).sum();
        return (int) Math.round((games < 10 ? 32 : 20) * (score - own / total));
    }

    private SkillMatching() {}
}
