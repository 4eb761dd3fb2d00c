/*
 * Keeps the last six nutrition profiles eaten in one immutable long, each profile a 6-bit category
 * mask. Both the constructor and codec decoding validate it. add pushes a new profile in. The
 * query methods read the packed slots to give the latest profile, the union of categories, how
 * many distinct categories appear and how long the latest profile has repeated.
 */
package dev.braritec.rpg.nutrition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Últimas seis categorías nutricionales, comprimidas en 36 bits contiguos.
 *
 * <p>El perfil más reciente ocupa los bits 0-5.</p>
 */
public record DietData(long history) {
    public static final int PROFILE_BITS = 6;
    public static final int HISTORY_SIZE = 6;
    /**
     * Equals 63 and masks a single 6-bit slot.
     */
    public static final int VALID_PROFILE_MASK = (1 << PROFILE_BITS) - 1;
    /**
     * Has the lowest 36 bits set; any higher bit marks a history out of range.
     */
    private static final long VALID_HISTORY_MASK = (1L << (PROFILE_BITS * HISTORY_SIZE)) - 1L;
    /**
     * Decoding turns an out-of-range value into an error result instead of letting the constructor
     * throw.
     */
    public static final Codec<DietData> CODEC = Codec.LONG.flatXmap(value -> validHistory(value)
            ? DataResult.success(new DietData(value))
            : DataResult.error(() -> "Diet history is outside the supported range"),
            data -> DataResult.success(data.history));

    public DietData {
        if (!validHistory(history)) throw new IllegalArgumentException("Invalid diet history");
    }

    public static DietData initial() {
        return new DietData(0L);
    }

    public DietData add(int profileMask) {
        if (!validProfile(profileMask)) throw new IllegalArgumentException("Invalid nutrition profile");
        // Moves every slot one place older and drops the slot that passes bit 35. For example,
        // history 3 plus profile 4 gives (3 << 6) | 4 = 196.
        return new DietData(((history << PROFILE_BITS) | profileMask) & VALID_HISTORY_MASK);
    }

    public int latestProfile() {
        return (int) (history & VALID_PROFILE_MASK);
    }

    /**
     * ORs all six slots together; empty slots add nothing.
     */
    public int categoryMask() {
        long remaining = history;
        int mask = 0;
        for (int index = 0; index < HISTORY_SIZE; index++) {
            mask |= (int) (remaining & VALID_PROFILE_MASK);
            remaining >>>= PROFILE_BITS;
        }
        return mask;
    }

    public int diversity() {
        return Integer.bitCount(categoryMask());
    }

    public int repetitionStreak() {
        int latest = latestProfile();
        // Only the empty history has latest 0, because add rejects a zero profile.
        if (latest == 0) return 0;
        long remaining = history;
        int streak = 0;
        // Counts identical slots from the newest until the first different one; slots 5, 5, 2 give
        // 2.
        for (int index = 0; index < HISTORY_SIZE; index++) {
            int profile = (int) (remaining & VALID_PROFILE_MASK);
            if (profile != latest) break;
            streak++;
            remaining >>>= PROFILE_BITS;
        }
        return streak;
    }

    private static boolean validHistory(long value) {
        return value >= 0L && (value & ~VALID_HISTORY_MASK) == 0L;
    }

    private static boolean validProfile(int mask) {
        // Rejects zero and any bit above the sixth, so every stored slot is either empty or a real
        // profile.
        return mask > 0 && (mask & ~VALID_PROFILE_MASK) == 0;
    }
}
