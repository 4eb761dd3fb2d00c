/*
 * Turns a mob's profile seed into its loot rolls. Every roll hashes the seed with its own salt
 * through the SplitMix64 finalizer and reduces the hash to 0..9999, so the same mob always gets
 * the same outcome and the equipment rolls, the global drop roll and the pool index never share a
 * value. A chance is given in basis points: 2500 passes for rolls 0..2499, 0 never passes and
 * 10,000 always does.
 */
package dev.braritec.rpg.enemy.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public final class EnemyLootRoller {
    private static final long EQUIPMENT_SALT = 0x45515549504D454EL;
    private static final long GLOBAL_SALT = 0x474C4F42414C4452L;
    private static final long INDEX_SALT = 0x474C4F42414C4958L;

    private EnemyLootRoller() {
    }

    /**
     * Each slot mixes its ordinal into the salt, so the six slots roll independently.
     */
    public static boolean dropsEquipment(long seed, EquipmentSlot slot, int chanceBasisPoints) {
        return roll(seed ^ EQUIPMENT_SALT ^ (slot.ordinal() + 1L) * 0x9E3779B97F4A7C15L) < chanceBasisPoints;
    }

    public static boolean dropsGlobalItem(long seed, int chanceBasisPoints) {
        return roll(seed ^ GLOBAL_SALT) < chanceBasisPoints;
    }

    /**
     * An index into a pool of poolSize items; the pool must not be empty.
     */
    public static int globalItemIndex(long seed, int poolSize) {
        if (poolSize <= 0) throw new IllegalArgumentException("Global drop pool is empty");
        return (int) Math.floorMod(mix(seed ^ INDEX_SALT), (long) poolSize);
    }

    private static int roll(long value) {
        return (int) Math.floorMod(mix(value), 10_000L);
    }

    /** SplitMix64 finalizer: the same output on every JVM. */
    private static long mix(long n) {
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return n ^ (n >>> 31);
    }
}
