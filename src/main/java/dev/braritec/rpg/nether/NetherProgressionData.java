/*
 * Immutable record of one player's Nether progress: the stage, a five-bit mask of visited biomes,
 * a three-bit mask of conquests, the last safe standing position and the game tick before which
 * lava rescue is blocked. Every change method returns either the same instance, when nothing
 * changes, or a copy with the revision raised by one, which lets the attachment update skip
 * unchanged writes. Its codec both persists and syncs the record.
 */
package dev.braritec.rpg.nether;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record NetherProgressionData(
        int schemaVersion,
        NetherProgressionStage stage,
        int biomeMask,
        int conquestMask,
        BlockPos lastSafePosition,
        long rescueCooldownUntil,
        long revision
) {
    public static final int CURRENT_SCHEMA = 1;
    /**
     * All five biome bits set is 0b11111, which is 31; ALL_CONQUESTS below is three bits, 0b111,
     * which is 7.
     */
    public static final int ALL_BIOMES = 31;
    public static final int ALL_CONQUESTS = 7;
    /**
     * Only schema 1 decodes and any other version fails. Missing fields fall back to the initial
     * values, and masks outside their bit ranges fail to decode.
     */
    public static final Codec<NetherProgressionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA, CURRENT_SCHEMA)
                    .fieldOf("schema_version")
                    .forGetter(NetherProgressionData::schemaVersion),
            NetherProgressionStage.CODEC.optionalFieldOf(
                    "stage",
                    NetherProgressionStage.DORMANT
            ).forGetter(NetherProgressionData::stage),
            Codec.intRange(0, ALL_BIOMES)
                    .optionalFieldOf("biome_mask", 0)
                    .forGetter(NetherProgressionData::biomeMask),
            Codec.intRange(0, ALL_CONQUESTS)
                    .optionalFieldOf("conquest_mask", 0)
                    .forGetter(NetherProgressionData::conquestMask),
            BlockPos.CODEC.optionalFieldOf("last_safe_position", BlockPos.ZERO)
                    .forGetter(NetherProgressionData::lastSafePosition),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("rescue_cooldown_until", 0L)
                    .forGetter(NetherProgressionData::rescueCooldownUntil),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                    .forGetter(NetherProgressionData::revision)
    ).apply(instance, NetherProgressionData::new));
    /**
     * The network form reuses the same codec, so synced data passes the same range checks.
     */
    public static final StreamCodec<ByteBuf, NetherProgressionData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);
    private static final NetherProgressionData INITIAL = new NetherProgressionData(
            CURRENT_SCHEMA,
            NetherProgressionStage.DORMANT,
            0,
            0,
            BlockPos.ZERO,
            0L,
            0L
    );

    /**
     * Every instance, whether decoded or built in code, passes these checks, so the masks never
     * hold bits beyond their counts and the position is never null.
     */
    public NetherProgressionData {
        if (schemaVersion != CURRENT_SCHEMA
                || stage == null
                || biomeMask < 0
                || biomeMask > ALL_BIOMES
                || conquestMask < 0
                || conquestMask > ALL_CONQUESTS
                || lastSafePosition == null
                || rescueCooldownUntil < 0
                || revision < 0) {
            throw new IllegalArgumentException("Invalid Nether progression");
        }

        // Stores an immutable position, so a mutable position passed in cannot change the record
        // later.
        lastSafePosition = lastSafePosition.immutable();
    }

    public static NetherProgressionData initial() {
        return INITIAL;
    }

    /**
     * For example, mask 0b00101 contains indexes 0 and 2; an index of 5 or -1 gives false rather
     * than an error.
     */
    public boolean hasBiome(int index) {
        return valid(index, 5)
                && (biomeMask & (1 << index)) != 0;
    }

    public boolean hasConquest(int index) {
        return valid(index, 3)
                && (conquestMask & (1 << index)) != 0;
    }

    public boolean hasAllBiomes() {
        return biomeMask == ALL_BIOMES;
    }

    public boolean hasAllConquests() {
        return conquestMask == ALL_CONQUESTS;
    }

    public boolean readyForWither() {
        return hasAllBiomes() && hasAllConquests();
    }

    /**
     * BlockPos.ZERO is the default value and means that no position has been remembered.
     */
    public boolean hasSafePosition() {
        return !lastSafePosition.equals(BlockPos.ZERO);
    }

    /**
     * Counts the set bits; for example, mask 0b10110 gives 3.
     */
    public int discoveredBiomes() {
        return Integer.bitCount(biomeMask);
    }

    public int completedConquests() {
        return Integer.bitCount(conquestMask);
    }

    /**
     * Only DORMANT moves to EXPEDITION; any other stage returns this unchanged.
     */
    public NetherProgressionData awaken() {
        return stage == NetherProgressionStage.DORMANT
                ? copy(
                NetherProgressionStage.EXPEDITION,
                biomeMask,
                conquestMask,
                lastSafePosition,
                rescueCooldownUntil
        ) : this;
    }

    public NetherProgressionData discoverBiome(int index) {
        if (!valid(index, 5)) {
            throw new IllegalArgumentException("Invalid Nether biome index");
        }

        // Setting a bit that is already set leaves the mask equal, so a repeat discovery returns
        // this and causes no write. Otherwise the stage is recomputed from both masks.
        final int next = biomeMask | (1 << index);
        return next == biomeMask
                ? this
                : copy(stageFor(next, conquestMask), next, conquestMask, lastSafePosition, rescueCooldownUntil);
    }

    public NetherProgressionData completeConquest(int index) {
        if (!valid(index, 3)) {
            throw new IllegalArgumentException("Invalid Nether conquest index");
        }

        final int next = conquestMask | (1 << index);
        return next == conquestMask
                ? this
                : copy(stageFor(biomeMask, next), biomeMask, next, lastSafePosition, rescueCooldownUntil);
    }

    /**
     * Needs both the ATTUNED stage and full masks; otherwise it returns this, which the service's
     * master treats as a locked attempt.
     */
    public NetherProgressionData master() {
        return stage == NetherProgressionStage.ATTUNED && readyForWither()
                ? copy(NetherProgressionStage.MASTERED, biomeMask, conquestMask, lastSafePosition, rescueCooldownUntil)
                : this;
    }

    public NetherProgressionData remember(BlockPos position) {
        return position.equals(lastSafePosition)
                ? this
                : copy(stage, biomeMask, conquestMask, position, rescueCooldownUntil);
    }

    /**
     * Always copies, even when the cooldown is equal, because the revision bump alone makes the
     * result differ. The cooldown only ever moves later: max(1500, 1200) keeps 1500.
     */
    public NetherProgressionData rescued(long cooldownUntil) {
        return copy(
                stage,
                biomeMask,
                conquestMask,
                lastSafePosition,
                Math.max(rescueCooldownUntil, cooldownUntil)
        );
    }

    /**
     * For example, biomes 31 with conquests 7 give ATTUNED, while biomes 15 with conquests 7 give
     * EXPEDITION.
     */
    private static NetherProgressionStage stageFor(int biomes, int conquests) {
        return biomes == ALL_BIOMES && conquests == ALL_CONQUESTS
                ? NetherProgressionStage.ATTUNED
                : NetherProgressionStage.EXPEDITION;
    }

    private NetherProgressionData copy(
            NetherProgressionStage nextStage,
            int nextBiomes,
            int nextConquests,
            BlockPos nextSafe,
            long cooldown
    ) {
        // The schema is always set to the current one, and the revision stops at Long.MAX_VALUE
        // instead of wrapping to a negative value that the constructor would reject.
        return new NetherProgressionData(
                CURRENT_SCHEMA,
                nextStage,
                nextBiomes,
                nextConquests,
                nextSafe,
                cooldown,
                revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L
        );
    }

    private static boolean valid(int index, int count) {
        return index >= 0 && index < count;
    }
}
