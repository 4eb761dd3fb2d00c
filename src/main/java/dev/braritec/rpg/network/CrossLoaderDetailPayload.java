/*
 * Carries three pieces of player detail as one custom network payload: a maximum energy, an
 * exhausted flag and a 64-bit alchemy ingredient mask. CODEC decodes through the explicit
 * constructor, so every received packet passes the same range and mask checks as one built
 * locally.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.alchemy.AlchemyKnowledgeData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderDetailPayload(
        int maximumEnergy,
        boolean exhausted,
        long alchemyIngredients
) implements CustomPacketPayload {
    public static final Type<CrossLoaderDetailPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "cross_loader_details_v1")
    );
    /**
     * Wire order is VarInt, boolean, VarLong, matching the record components; both sides must keep
     * this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossLoaderDetailPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CrossLoaderDetailPayload::maximumEnergy,
            ByteBufCodecs.BOOL, CrossLoaderDetailPayload::exhausted,
            ByteBufCodecs.VAR_LONG, CrossLoaderDetailPayload::alchemyIngredients,
            CrossLoaderDetailPayload::new
    );

    public CrossLoaderDetailPayload(int maximumEnergy, boolean exhausted, long alchemyIngredients) {
        // The range is inclusive, so 100 and 200 pass while 99 or 201 throw before any field is
        // assigned.
        if (maximumEnergy < 100 || maximumEnergy > 200)
            throw new IllegalArgumentException("Invalid Energy maximum");
        // Constructed only to validate the ingredient mask.
        new AlchemyKnowledgeData(1, alchemyIngredients);
        // Fields are assigned only after the AlchemyKnowledgeData constructor returns, so any
        // exception it throws aborts the payload.
        this.maximumEnergy = maximumEnergy;
        this.exhausted = exhausted;
        this.alchemyIngredients = alchemyIngredients;
    }

    @Override
    public Type<CrossLoaderDetailPayload> type() {
        return TYPE;
    }
}
