/*
 * Immutable receipt recording which item a copper golem is carrying and where it was picked up,
 * plus counters. begin opens a receipt, and complete clears it and counts one finished transfer.
 * Each returns a new instance with the revision bumped. The constructor rejects any mix of fields
 * that is not a full receipt or an empty one.
 */
package dev.braritec.rpg.copper;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ExtraCodecs;

public record CopperGolemTransportData(
    int schemaVersion,
    Optional<BlockPos> source,
    String itemId,
    int originalCount,
    long completedTransfers,
    long revision
) {
    public static final int CURRENT_SCHEMA = 1;
    /**
     * Every field except schema_version is optional on decode and defaults to the empty shape. An
     * original_count outside 0 to 1 fails to decode.
     */
    public static final Codec<CopperGolemTransportData> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            ExtraCodecs.POSITIVE_INT.fieldOf("schema_version").forGetter(CopperGolemTransportData::schemaVersion),
            BlockPos.CODEC.optionalFieldOf("source").forGetter(CopperGolemTransportData::source),
            Codec.STRING.optionalFieldOf("item_id", "").forGetter(CopperGolemTransportData::itemId),
            Codec.intRange(0, 1).optionalFieldOf("original_count", 0).forGetter(CopperGolemTransportData::originalCount),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("completed_transfers", 0L)
                .forGetter(CopperGolemTransportData::completedTransfers),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                .forGetter(CopperGolemTransportData::revision)
        ).apply(instance, CopperGolemTransportData::new));

    public CopperGolemTransportData {
        if (schemaVersion != CURRENT_SCHEMA || source == null || itemId == null
                || completedTransfers < 0L || revision < 0L) {
            throw new IllegalArgumentException("Invalid copper transport data");
        }
        // A present source needs a non-blank itemId and a count of 1. An absent source needs a
        // blank itemId or a count other than 1. For example, no source with itemId set and count 1
        // is rejected.
        if (source.isPresent() != (!itemId.isBlank() && originalCount == 1)) {
            throw new IllegalArgumentException("Incomplete copper transport receipt");
        }
        // Stores immutable copies of positions, so a mutable position passed to begin cannot
        // change the receipt later.
        source = source.map(BlockPos::immutable);
    }

    public static CopperGolemTransportData empty() {
        return new CopperGolemTransportData(CURRENT_SCHEMA, Optional.empty(), "", 0, 0L, 0L);
    }

    /**
     * Overwrites any open receipt without failing and keeps completedTransfers unchanged. A blank
     * carriedItemId throws, because the source would be present without an item.
     */
    public CopperGolemTransportData begin(BlockPos sourcePos, String carriedItemId) {
        return new CopperGolemTransportData(
            CURRENT_SCHEMA, Optional.of(sourcePos), carriedItemId, 1,
            completedTransfers, nextRevision());
    }

    /**
     * Resets the receipt to the empty shape and adds one completed transfer. Both counters
     * saturate at Long.MAX_VALUE through increment.
     */
    public CopperGolemTransportData complete() {
        return new CopperGolemTransportData(
            CURRENT_SCHEMA, Optional.empty(), "", 0,
            increment(completedTransfers), nextRevision());
    }

    private long nextRevision() { return increment(revision); }
    private static long increment(long value) { return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L; }
}
