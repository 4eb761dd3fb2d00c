/*
 * Records which equipment slots received generated items as a six-bit mask, whether the enemy may
 * take part in global drops, and whether drop processing has run. The record is immutable, so
 * state changes return new instances.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.EquipmentSlot;

/** Persistent record of generated equipment slots and drop processing. */
public record EnemyLootState(
        int schemaVersion,
        int generatedEquipmentMask,
        boolean globalDropEligible,
        boolean processed
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Decoding rejects an unknown schema version or a mask outside 0..63 as a decode error before
     * the constructor runs. Missing mask and flags decode as 0 and false.
     */
    public static final Codec<EnemyLootState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(EnemyLootState::schemaVersion),
            Codec.intRange(0, 63).optionalFieldOf("generated_equipment_mask", 0)
                    .forGetter(EnemyLootState::generatedEquipmentMask),
            Codec.BOOL.optionalFieldOf("global_drop_eligible", false).forGetter(EnemyLootState::globalDropEligible),
            Codec.BOOL.optionalFieldOf("processed", false).forGetter(EnemyLootState::processed)
    ).apply(instance, EnemyLootState::new));

    /**
     * Direct construction enforces the same limits as the codec, and throws instead of returning
     * an error.
     */
    public EnemyLootState {
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || generatedEquipmentMask < 0 || generatedEquipmentMask >= 64) {
            throw new IllegalArgumentException("Unsupported enemy loot state version");
        }
    }

    public static EnemyLootState generated(int mask, boolean globalDropEligible) {
        return new EnemyLootState(CURRENT_SCHEMA_VERSION, mask, globalDropEligible, false);
    }

    /**
     * Slots that have no bit, such as BODY, always report false.
     */
    public boolean generated(EquipmentSlot slot) {
        int bit = bit(slot);
        return bit != 0 && (generatedEquipmentMask & bit) != 0;
    }

    /**
     * Idempotent: an already processed state returns the same instance.
     */
    public EnemyLootState markProcessed() {
        return processed
                ? this
                : new EnemyLootState(schemaVersion, generatedEquipmentMask, globalDropEligible, true);
    }

    /**
     * Builds a mask one slot at a time: 0 plus MAINHAND gives 1, then plus HEAD gives 33. An
     * unsupported slot leaves the mask unchanged.
     */
    public static int addSlot(int mask, EquipmentSlot slot) {
        return mask | bit(slot);
    }

    /**
     * These bit positions are part of the saved format. Changing them would make stored masks
     * point to the wrong slots.
     */
    private static int bit(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> 1;
            case OFFHAND -> 1 << 1;
            case FEET -> 1 << 2;
            case LEGS -> 1 << 3;
            case CHEST -> 1 << 4;
            case HEAD -> 1 << 5;
            default -> 0;
        };
    }
}
