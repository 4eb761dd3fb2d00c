/*
 * Freezes every profession level of a player for the length of a scoped action, using a per-thread
 * stack of frames. begin reads each level from ProfessionWork and pushes a frame, level and busy
 * search the stack, and close pops the top frame. It is meant to be opened in a try-with-resources
 * block and closed in reverse order of opening.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Captures a snapshot of a player's profession levels for the duration of one
 * action.
 *
 * <p>Snapshots are kept per thread as a stack, so operations can nest. When a
 * player has no open operation, {@link #level} returns null and callers keep
 * using the player's normal current level.</p>
 */
public final class ProfessionOperation implements AutoCloseable {
    private record Frame(ServerPlayer player, Map<Profession, Integer> levels) {}

    private static final ThreadLocal<Deque<Frame>> CURRENT =
            ThreadLocal.withInitial(ArrayDeque::new);

    /** Returns the snapshot level, or null outside any operation. */
    public static Integer level(ServerPlayer player, Profession profession) {
        for (Frame frame : CURRENT.get()) {
            // ArrayDeque.push adds at the head and iteration starts there, so the innermost frame
            // for this player wins. A profession missing from the frame yields 0.
            if (frame.player == player) return frame.levels.getOrDefault(profession, 0);
        }
        return null;
    }

    /** Whether this player has an open operation on the current thread. */
    public static boolean busy(ServerPlayer player) {
        return CURRENT.get().stream().anyMatch(frame -> frame.player == player);
    }

    private ProfessionOperation(ServerPlayer player) {
        EnumMap<Profession, Integer> values = new EnumMap<>(Profession.class);
        for (Profession profession : Profession.values()) {
            values.put(profession, ProfessionWork.level(player, profession));
        }
        // Map.copyOf makes the stored snapshot unmodifiable.
        CURRENT.get().push(new Frame(player, Map.copyOf(values)));
    }

    /** Starts a snapshot scope that must always be closed. */
    public static ProfessionOperation begin(ServerPlayer player) {
        return new ProfessionOperation(player);
    }

    @Override
    public void close() {
        // close pops the top frame whatever player it belongs to. Removing the thread-local once
        // the stack is empty releases the deque for this thread.
        CURRENT.get().pop();
        if (CURRENT.get().isEmpty()) CURRENT.remove();
    }
}
