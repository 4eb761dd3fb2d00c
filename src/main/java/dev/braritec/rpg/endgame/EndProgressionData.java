/*
 * Models one player's End progression as an immutable, validated record. The record moves through
 * the stages DORMANT, AWAKENED, ATTUNED and MASTERED while collecting up to three sigils, held as
 * bits 0 to 2 of sigilMask. Every transition returns either the same instance when nothing changes
 * or a new copy with the revision raised by one, which lets the stores detect changes with equals.
 * The same codec serves saving and network sync, so both accept only what the constructor accepts.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Immutable per-player End progression.
 * Every transition returns a fresh copy.
 */
public record EndProgressionData(
        int schemaVersion,
        EndProgressionStage stage,
        int sigilMask,
        BlockPos lastSafePosition,
        long rescueCooldownUntil,
        long revision) {

    public static final int CURRENT_SCHEMA = 1;
    public static final int ALL_SIGILS = 0b111;

    /**
     * Only schema version 1 decodes. The other fields fall back to the initial record's values
     * when absent, and masks above ALL_SIGILS or negative longs are rejected.
     */
    public static final Codec<EndProgressionData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(CURRENT_SCHEMA, CURRENT_SCHEMA).fieldOf("schema_version")
                    .forGetter(EndProgressionData::schemaVersion),
            EndProgressionStage.CODEC.optionalFieldOf("stage", EndProgressionStage.DORMANT)
                    .forGetter(EndProgressionData::stage),
            Codec.intRange(0, ALL_SIGILS).optionalFieldOf("sigil_mask", 0)
                    .forGetter(EndProgressionData::sigilMask),
            BlockPos.CODEC.optionalFieldOf("last_safe_position", BlockPos.ZERO)
                    .forGetter(EndProgressionData::lastSafePosition),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("rescue_cooldown_until", 0L)
                    .forGetter(EndProgressionData::rescueCooldownUntil),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                    .forGetter(EndProgressionData::revision))
            .apply(i, EndProgressionData::new));
    public static final StreamCodec<ByteBuf, EndProgressionData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * One shared instance serves every initial() call, which works because a record's fields
     * cannot be reassigned after construction.
     */
    private static final EndProgressionData INITIAL = new EndProgressionData(
            CURRENT_SCHEMA, EndProgressionStage.DORMANT, 0, BlockPos.ZERO, 0, 0);

    public EndProgressionData {
        if (schemaVersion != CURRENT_SCHEMA || stage == null || sigilMask < 0 || sigilMask > ALL_SIGILS
                || lastSafePosition == null || rescueCooldownUntil < 0 || revision < 0) {
            throw new IllegalArgumentException("Invalid End progression");
        }
        // Keep an immutable copy so a caller's mutable position cannot change the stored state.
        lastSafePosition = lastSafePosition.immutable();
    }

    public static EndProgressionData initial() {
        return INITIAL;
    }

    public boolean hasSigil(int index) {
        // Indices outside 0 to 2 answer false instead of throwing, unlike addSigil.
        return index >= 0 && index < 3 && (sigilMask & (1 << index)) != 0;
    }

    public boolean hasAllSigils() {
        return sigilMask == ALL_SIGILS;
    }

    public boolean hasSafePosition() {
        // BlockPos.ZERO doubles as "no position", so the origin itself can never count as a
        // remembered safe spot.
        return !lastSafePosition.equals(BlockPos.ZERO);
    }

    public EndProgressionData awaken() {
        return stage == EndProgressionStage.DORMANT
                ? copy(EndProgressionStage.AWAKENED, sigilMask, lastSafePosition, rescueCooldownUntil) : this;
    }

    public EndProgressionData addSigil(int index) {
        if (index < 0 || index >= 3) {
            throw new IllegalArgumentException("Invalid End sigil index");
        }
        // Example: mask 0b011 with index 2 gives 0b111, which equals ALL_SIGILS, so the stage
        // becomes ATTUNED. Adding index 0 again leaves the mask unchanged and returns this.
        var next = sigilMask | (1 << index);
        if (next == sigilMask) {
            return this;
        }
        // Any incomplete mask yields AWAKENED, so collecting a sigil also moves a DORMANT player
        // forward.
        var nextStage = next == ALL_SIGILS ? EndProgressionStage.ATTUNED : EndProgressionStage.AWAKENED;
        return copy(nextStage, next, lastSafePosition, rescueCooldownUntil);
    }

    /** Mastery is never inferred merely because a player has collected three sigils. */
    public EndProgressionData master() {
        return stage == EndProgressionStage.ATTUNED
                ? copy(EndProgressionStage.MASTERED, sigilMask, lastSafePosition, rescueCooldownUntil) : this;
    }

    public EndProgressionData remember(BlockPos position) {
        return position.equals(lastSafePosition) ? this
                : copy(stage, sigilMask, position, rescueCooldownUntil);
    }

    public EndProgressionData rescued(long cooldownUntil) {
        // The cooldown never moves earlier: with 500 stored, rescued(300) keeps 500. A copy is
        // still made in that case, so the revision rises and update stores it.
        return copy(stage, sigilMask, lastSafePosition, Math.max(rescueCooldownUntil, cooldownUntil));
    }

    private EndProgressionData copy(
            EndProgressionStage nextStage, int nextMask, BlockPos nextSafe, long cooldown) {
        return new EndProgressionData(CURRENT_SCHEMA, nextStage, nextMask, nextSafe, cooldown,
                revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1);
    }
}
