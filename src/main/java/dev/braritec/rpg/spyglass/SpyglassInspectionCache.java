/*
 * Holds the latest inspection response on the client and decides, on each read, whether it is
 * still shown. accept stores a response unless its sequence is below the last accepted one.
 * current and currentStructure return the stored data, clearing the view when scoping stops or no
 * response arrived within TIMEOUT_TICKS. A client tick lower than the last observed one, from any
 * call, wipes all state.
 */
package dev.braritec.rpg.spyglass;

import java.util.Optional;

/**
 * Client-only latest-response cache with a short heartbeat timeout.
 *
 * <p>Empty responses clear the panel immediately, which keeps looking away responsive.
 * Stopping scoping still clears immediately. The timeout prevents a frozen frame if the
 * response stream unexpectedly ends.</p>
 */
public final class SpyglassInspectionCache {
    /** Client ticks after the last accepted response before the view is cleared. */
    public static final long TIMEOUT_TICKS = 16L;

    /**
     * -1 means nothing accepted yet, so sequence 0 passes the check in accept; an equal sequence
     * is accepted again rather than refused.
     */
    private int latestSequence = -1;
    private long receivedTick = -1L;
    private long lastObservedTick = -1L;
    private Optional<SpyglassTargetSnapshot> target = Optional.empty();
    private Optional<SpyglassStructureSnapshot> structure = Optional.empty();

    /**
     * Accept the newest response and clear the previous view atomically.
     *
     * <p>A client tick earlier than the last observed one discards the stale frame and
     * sequence state before the packet is stored.</p>
     */
    public boolean accept(
        int sequence,
        Optional<SpyglassTargetSnapshot> newTarget,
        long clientTick
    ) {
        if (sequence < 0 || newTarget == null || clientTick < 0L) {
            return false;
        }
        if (lastObservedTick >= 0L && clientTick < lastObservedTick) {
            reset();
        }
        if (sequence < latestSequence) {
            return false;
        }
        latestSequence = sequence;
        receivedTick = clientTick;
        lastObservedTick = clientTick;
        target = newTarget;
        return true;
    }

    /** Accept a response that may identify a target or a protected structure. */
    public boolean accept(
        int sequence,
        Optional<SpyglassTargetSnapshot> newTarget,
        Optional<SpyglassStructureSnapshot> newStructure,
        long clientTick
    ) {
        // A response naming both a target and a structure is refused before the base accept runs,
        // so nothing is stored. The structure is written only after the base accept succeeds,
        // which keeps target and structure from the same response.
        if (newStructure == null || (newTarget != null && newTarget.isPresent() && newStructure.isPresent())) {
            return false;
        }
        boolean accepted = accept(sequence, newTarget, clientTick);
        if (accepted) {
            structure = newStructure;
        }
        return accepted;
    }

    /** Return the current snapshot, clearing it immediately when scoping is no longer active. */
    public Optional<SpyglassTargetSnapshot> current(boolean scoping, long clientTick) {
        if (clientTick < 0L) {
            reset();
            return Optional.empty();
        }
        if (lastObservedTick >= 0L && clientTick < lastObservedTick) {
            reset();
            return Optional.empty();
        }
        lastObservedTick = clientTick;
        // Example: a response accepted at tick 100 and a read at tick 116 give 116 - 100 = 16 >=
        // TIMEOUT_TICKS, so the view is cleared; at tick 115 it is still shown. clearView keeps
        // latestSequence and lastObservedTick, so ordering survives a cleared view.
        if (!scoping || receivedTick < 0L || clientTick - receivedTick >= TIMEOUT_TICKS) {
            clearView();
        }
        return target;
    }

    /** Structure data follows the same activation and monotonic-tick lifecycle as entities. */
    public Optional<SpyglassStructureSnapshot> currentStructure(
        boolean scoping,
        long clientTick
    ) {
        // Runs the entity path only for its clock and timeout side effects, so the structure is
        // cleared exactly when the entity view would be.
        current(scoping, clientTick);
        return structure;
    }

    public void clearView() {
        target = Optional.empty();
        structure = Optional.empty();
        receivedTick = -1L;
    }

    public void reset() {
        latestSequence = -1;
        receivedTick = -1L;
        lastObservedTick = -1L;
        target = Optional.empty();
        structure = Optional.empty();
    }
}
