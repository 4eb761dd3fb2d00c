/*
 * Records which alchemy ingredients a player has found as a bit mask over `AlchemyIngredient`
 * ordinals, tagged with a schema version that must equal `CURRENT_SCHEMA`. One codec serves both
 * saving and network sync. Instances are immutable, and `discover` returns either a new record or
 * the same one.
 */
package dev.braritec.rpg.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Persistent, versioned Alchemy Knowledge progress.
 */
public record AlchemyKnowledgeData(int schemaVersion, long ingredientMask) {
    public static final int CURRENT_SCHEMA = 1;
    /**
     * With 21 ingredients this is 2^21 - 1, every valid bit set.
     */
    public static final long ALL_INGREDIENTS = (1L << AlchemyIngredient.values().length) - 1L;
    /**
     * Decoding fails on any schema version other than `CURRENT_SCHEMA`. A missing mask decodes as
     * nothing discovered.
     */
    public static final Codec<AlchemyKnowledgeData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA, CURRENT_SCHEMA).fieldOf("schema_version").forGetter(AlchemyKnowledgeData::schemaVersion),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("ingredient_mask", 0L).forGetter(AlchemyKnowledgeData::ingredientMask)
    ).apply(instance, AlchemyKnowledgeData::new));
    public static final StreamCodec<ByteBuf, AlchemyKnowledgeData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
    private static final AlchemyKnowledgeData INITIAL = new AlchemyKnowledgeData(CURRENT_SCHEMA, 0L);

    public AlchemyKnowledgeData {
        // Rejects bits beyond the known ingredients, so a mask saved with a longer ingredient list
        // throws on load.
        if (schemaVersion != CURRENT_SCHEMA || ingredientMask < 0L || (ingredientMask & ~ALL_INGREDIENTS) != 0L) {
            throw new IllegalArgumentException("Invalid alchemy knowledge");
        }
    }

    public static AlchemyKnowledgeData initial() {
        return INITIAL;
    }

    public boolean knows(final AlchemyIngredient ingredient) {
        return (ingredientMask & ingredient.bit()) != 0L;
    }

    public int discoveredCount() {
        return Long.bitCount(ingredientMask);
    }

    public AlchemyKnowledgeData discover(final AlchemyIngredient ingredient) {
        final long next = ingredientMask | ingredient.bit();
        // Returning `this` when the bit is already set lets callers detect "no change" with
        // `equals`, and avoids allocating a new record.
        return next == ingredientMask ? this : new AlchemyKnowledgeData(CURRENT_SCHEMA, next);
    }
}
