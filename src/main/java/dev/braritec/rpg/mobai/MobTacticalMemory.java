/*
 * Holds one remembered block position and the tick at which it expires; callers pass the current
 * game time, and a read after expiry clears the memory.
 */
package dev.braritec.rpg.mobai;

import net.minecraft.core.BlockPos;

/** Per-mob memory of the target's last seen position. It is not saved. */
final class MobTacticalMemory {
    private BlockPos lastSeenPosition;
    private long expiresAtTick;

    void observe(BlockPos position, long now, int durationTicks) {
        lastSeenPosition = position.immutable();
        expiresAtTick = now + durationTicks;
    }

    BlockPos position(long now) {
        // The check uses a strict greater-than, so the position is still returned on the expiry
        // tick itself.
        if (lastSeenPosition == null || now > expiresAtTick) {
            clear();
            return null;
        }
        return lastSeenPosition;
    }

    void clear() {
        lastSeenPosition = null;
        expiresAtTick = 0L;
    }
}
