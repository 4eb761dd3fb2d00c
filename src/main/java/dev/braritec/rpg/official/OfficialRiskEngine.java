/*
 * Scores one player's anti-cheat signals over time and says when the evidence is strong enough to
 * ask a human to review a quarantine. Each signal has a weight. totalScore is the weighted sum of
 * the last ten minutes. The review score looks at the last thirty minutes but counts each signal
 * at most once per minute (an observation) and at most five observations per signal, so one lag
 * spike or one flood burst can never reach review alone. The engine never sanctions anyone: its
 * strongest answer is REVIEW_FOR_QUARANTINE, returned at most once every ten minutes, and the
 * service only writes a review request for it. All methods are synchronized on the engine.
 */
package dev.braritec.rpg.official;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class OfficialRiskEngine {
    /** Weight of one occurrence; a duplicated item weighs most, since it cannot be lag. */
    public enum Signal {
        IMPOSSIBLE_REACH(10),
        PACKET_FLOOD(15),
        DUPLICATION_INVARIANT(40);

        private final int weight;

        Signal(int weight) {
            this.weight = weight;
        }
    }

    public enum Action {
        /** Keep recording; nothing else happens. */
        OBSERVE,
        /** Ask for a per-case human review; no automatic quarantine follows. */
        REVIEW_FOR_QUARANTINE
    }

    /**
     * reviewCategories is the number of different signals and reviewObservations the number of
     * signal-minutes counted in the review window; reviewSignals is the raw count there.
     */
    public record Snapshot(int totalScore, int persistentReviewScore, int reviewCategories,
                           int reviewSignals, int reviewObservations) {
    }

    private static final Duration SCORE_WINDOW = Duration.ofMinutes(10);
    private static final Duration REVIEW_WINDOW = Duration.ofMinutes(30);
    private static final Duration REVIEW_COOLDOWN = Duration.ofMinutes(10);
    private static final int OBSERVATIONS_PER_SIGNAL_CAP = 5;
    /** Five separate minutes of impossible reach, four of flooding, or two duplications. */
    private static final int REVIEW_THRESHOLD = 50;
    /** A review needs evidence from at least two separate minutes. */
    private static final int MINIMUM_REVIEW_OBSERVATIONS = 2;
    /** Bounds memory under a flood; the oldest events go first. */
    private static final int MAX_EVENTS = 4096;

    private final Deque<Event> events = new ArrayDeque<>();
    private Instant lastReview;

    /**
     * Adds the signal, drops events older than the review window and decides. A time earlier
     * than the newest event is treated as that newest time, so a clock step backwards cannot
     * reopen old evidence.
     */
    public synchronized Action record(Signal signal, Instant now) {
        if (signal == null || now == null) throw new IllegalArgumentException("Signal and time are required");
        Instant at = events.isEmpty() || !now.isBefore(events.peekLast().at()) ? now : events.peekLast().at();
        events.addLast(new Event(signal, at));
        while (events.size() > MAX_EVENTS) events.removeFirst();
        prune(at);
        Snapshot snapshot = snapshot(at);
        if (snapshot.persistentReviewScore() >= REVIEW_THRESHOLD
                && snapshot.reviewObservations() >= MINIMUM_REVIEW_OBSERVATIONS
                && (lastReview == null || !at.isBefore(lastReview.plus(REVIEW_COOLDOWN)))) {
            lastReview = at;
            return Action.REVIEW_FOR_QUARANTINE;
        }
        return Action.OBSERVE;
    }

    /** Scores as of the given time; changes nothing. */
    public synchronized Snapshot snapshot(Instant now) {
        if (now == null) throw new IllegalArgumentException("Time is required");
        Instant scoreStart = now.minus(SCORE_WINDOW);
        Instant reviewStart = now.minus(REVIEW_WINDOW);
        int total = 0;
        int reviewSignals = 0;
        Set<Signal> categories = EnumSet.noneOf(Signal.class);
        Set<Observation> observations = new HashSet<>();
        for (Event event : events) {
            if (event.at().isAfter(now)) continue;
            if (event.at().isAfter(scoreStart)) total += event.signal().weight;
            if (event.at().isAfter(reviewStart)) {
                reviewSignals++;
                categories.add(event.signal());
                observations.add(new Observation(event.signal(), event.at().getEpochSecond() / 60L));
            }
        }
        Map<Signal, Integer> perSignal = new EnumMap<>(Signal.class);
        for (Observation observation : observations) perSignal.merge(observation.signal(), 1, Integer::sum);
        int review = 0;
        for (Map.Entry<Signal, Integer> entry : perSignal.entrySet()) {
            review += entry.getKey().weight * Math.min(OBSERVATIONS_PER_SIGNAL_CAP, entry.getValue());
        }
        return new Snapshot(total, review, categories.size(), reviewSignals, observations.size());
    }

    private void prune(Instant now) {
        Instant reviewStart = now.minus(REVIEW_WINDOW);
        for (Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ) {
            if (!iterator.next().at().isAfter(reviewStart)) iterator.remove();
            else break;
        }
    }

    private record Event(Signal signal, Instant at) {
    }

    private record Observation(Signal signal, long minute) {
    }
}
