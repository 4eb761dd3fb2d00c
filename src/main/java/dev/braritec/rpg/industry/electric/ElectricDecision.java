/*
 * Makes a player repeat a node action to confirm it. The first request is remembered per player
 * for 600 game ticks, and a second matching request within that window succeeds. The remembered
 * request lapses if the node's settings fingerprint changes in between, and entries are held
 * weakly by player.
 */
package dev.braritec.rpg.industry.electric;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ElectricDecision {
    private record Pending(UUID node, int action, List<Long> before, long until) {
    }

    private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();

    /**
     * Snapshot of the node settings an action may depend on; any difference voids the pending
     * confirmation.
     */
    private static List<Long> fingerprint(ElectricNode n) {
        return List.of(n.number("disabled"), n.number("priority"), n.number("manual_priority"), n.number("control_mode"), n.number("control_delay"), n.number("control_memory"), n.number("sensor_mode"), n.number("readout"));
    }

    public static int pending(ServerPlayer p, ElectricNode n) {
        var old = PENDING.get(p);
        return old != null && old.node().equals(n.id) && old.until() >= p.level().getGameTime()
                && old.before().equals(fingerprint(n)) ? old.action() : -1;
    }

    public static boolean confirm(ServerPlayer p, ElectricNode n, int action) {
        // Removing first means every call consumes the pending entry: a match returns true,
        // anything else re-arms with this action.
        var old = PENDING.remove(p);
        long now = p.level().getGameTime();
        var before = fingerprint(n);
        if (old != null && old.node().equals(n.id) && old.action() == action && old.until() >= now
                && old.before().equals(before))
            return true;
        // Armed at tick 1000 this lasts until 1600; the same call at 1600 still confirms, at 1601
        // it re-arms.
        PENDING.put(p, new Pending(n.id, action, before, now + 600));
        p.sendSystemMessage(ElectricChain.text(old == null ? "confirm" : "changed",
                ElectricChain.text("action." + action)));
        return false;
    }

    private ElectricDecision() {
    }
}
