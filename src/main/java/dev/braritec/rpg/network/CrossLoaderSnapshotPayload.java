/*
 * Carries a player's status values and progression as one network payload: thirst, energy, hunger,
 * saturation, rank and points as VarInts, then a nested ProgressionPayload with seven attribute
 * values, seven profession values, two seven-bit masks and a ProfessionMasteryData. Both records
 * validate in their constructors, and both codecs decode through those constructors, so every
 * received packet meets the same bounds. ProgressionPayload's shorter constructors derive either
 * the masks or the mastery state and all lead into its canonical constructor.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.profession.ProfessionMasteryData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderSnapshotPayload(
        int thirst,
        int energy,
        int hunger,
        int saturation,
        int rank,
        int points,
        ProgressionPayload progression
) implements CustomPacketPayload {

    public static final Type<CrossLoaderSnapshotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "cross_loader_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossLoaderSnapshotPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::thirst,
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::energy,
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::hunger,
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::saturation,
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::rank,
            ByteBufCodecs.VAR_INT, CrossLoaderSnapshotPayload::points,
            ProgressionPayload.CODEC, CrossLoaderSnapshotPayload::progression,
            CrossLoaderSnapshotPayload::new
    );

    public CrossLoaderSnapshotPayload {
        // Thirst, hunger and saturation are limited to 0 to 20, energy to 0 to 200, and rank and
        // points to 0 to 100, all inclusive.
        if (
                thirst < 0 || thirst > 20
                        || energy < 0 || energy > 200
                        || hunger < 0 || hunger > 20
                        || saturation < 0 || saturation > 20
                        || rank < 0 || rank > 100
                        || points < 0 || points > 100
                        || progression == null
        ) throw new IllegalArgumentException("Invalid cross-loader status snapshot");
    }

    @Override
    public Type<CrossLoaderSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * Delegates to the nested progression, which the constructor guarantees is non-null.
     */
    public List<Integer> attributes() {
        return progression.attributes();
    }

    public List<Integer> professions() {
        return progression.professions();
    }

    /**
     * Groups seven attributes and seven profession values with their active and paused bit masks
     * and the full mastery state.
     */
    public record ProgressionPayload(
            List<Integer> attributes,
            List<Integer> professions,
            int activeMask,
            int pausedMask,
            ProfessionMasteryData state
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgressionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(7)),
                ProgressionPayload::attributes,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(7)),
                ProgressionPayload::professions,
                ByteBufCodecs.VAR_INT,
                ProgressionPayload::activeMask,
                ByteBufCodecs.VAR_INT,
                ProgressionPayload::pausedMask,
                ProfessionMasteryData.STREAM_CODEC,
                ProgressionPayload::state,
                ProgressionPayload::new
        );

        public ProgressionPayload(List<Integer> attributes, List<Integer> professions) {
            // Defaults to all seven professions active, since 127 sets bits 0 to 6, and none
            // paused.
            this(attributes, professions, 127, 0);
        }

        public ProgressionPayload(
                List<Integer> attributes,
                List<Integer> professions,
                int active,
                int paused
        ) {
            // legacyState is an argument to this(...), so it runs before the canonical constructor
            // and its own checks reject bad values first.
            this(attributes, professions, active, paused, legacyState(professions, active, paused));
        }

        public ProgressionPayload(List<Integer> attributes, ProfessionMasteryData state) {
            // Professions are the first seven experience values of state and the masks are copied
            // from it, so the record mirrors the state it carries.
            this(
                    attributes,
                    Arrays.stream(state.experienceValues()).limit(7L).boxed().toList(),
                    state.activeMask(),
                    state.pausedMask(),
                    state
            );
        }

        public ProgressionPayload(
                List<Integer> attributes,
                List<Integer> professions,
                int activeMask,
                int pausedMask,
                ProfessionMasteryData state
        ) {
            // Nulls are checked before List.copyOf, which would throw NullPointerException on a
            // null element, so every failure here is an IllegalArgumentException.
            if (
                    attributes == null || professions == null
                            || attributes.stream().anyMatch(Objects::isNull)
                            || professions.stream().anyMatch(Objects::isNull)
            ) throw new IllegalArgumentException("Null cross-loader progression values");
            // Stored lists are unmodifiable copies, so later changes to the caller's lists do not
            // reach the record.
            attributes = List.copyOf(attributes);
            professions = List.copyOf(professions);
            // Beyond the per-value range of 0 to 20, attributes must sum to at most 100: seven
            // values of 15 each pass individually but total 105 and are rejected. Professions
            // range from 0 to 18000.
            if (
                    state == null || activeMask < 0 || activeMask > 127
                            || pausedMask < 0 || pausedMask > 127
                            || attributes.size() != 7
                            || professions.size() != 7
                            || attributes.stream().anyMatch(value -> value < 0 || value > 20)
                            || attributes.stream().mapToInt(Integer::intValue).sum() > 100
                            || professions.stream().anyMatch(value -> value < 0 || value > 18000)
            ) throw new IllegalArgumentException("Invalid cross-loader progression snapshot");
            this.attributes = attributes;
            this.professions = professions;
            this.activeMask = activeMask;
            this.pausedMask = pausedMask;
            this.state = state;
        }

        /**
         * Builds a mastery state from seven raw profession values and the two masks, checking them
         * first because the canonical constructor's checks only run afterwards.
         */
        private static ProfessionMasteryData legacyState(
                List<Integer> values,
                int active,
                int paused
        ) {
            if (
                    values == null || values.size() != 7
                            || active < 0 || active > 127
                            || paused < 0 || paused > 127
                            || values.stream().anyMatch(value -> value == null
                            || value < 0 || value > 18000)
            ) throw new IllegalArgumentException("Invalid cross-loader legacy professions");

            // The seven values go in as consecutive arguments in list order, between the constant
            // 3 and an empty list followed by the two masks.
            return new ProfessionMasteryData(
                    3,
                    values.get(0),
                    values.get(1),
                    values.get(2),
                    values.get(3),
                    values.get(4),
                    values.get(5),
                    values.get(6),
                    List.of(),
                    active,
                    paused
            );
        }
    }
}
