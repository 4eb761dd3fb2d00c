/*
 * Carries the adventure journal as eight text sections in a custom packet. The composite codec
 * writes and reads the sections in declaration order, and the constructor rejects any missing
 * section, so both sent and received payloads are always complete.
 */
package dev.braritec.rpg.adventure;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record JournalPayload(Component objective, Component discoveries, Component campaigns, Component herbarium,
                             Component archaeology, Component fossils, Component draconic, Component heraldry)
        implements CustomPacketPayload {
    public static final Type<JournalPayload> TYPE = new Type<>(Identifier
            .parse("braritec_rpg:adventure_journal_v6"));
    /**
     * The codec pairs each section's getter with the same component codec, and JournalPayload::new
     * receives the values by position. Reordering these lines without reordering the record
     * components would swap sections.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPayload> CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, JournalPayload::objective,
            ComponentSerialization.STREAM_CODEC, JournalPayload::discoveries,
            ComponentSerialization.STREAM_CODEC, JournalPayload::campaigns,
            ComponentSerialization.STREAM_CODEC, JournalPayload::herbarium,
            ComponentSerialization.STREAM_CODEC, JournalPayload::archaeology,
            ComponentSerialization.STREAM_CODEC, JournalPayload::fossils,
            ComponentSerialization.STREAM_CODEC, JournalPayload::draconic,
            ComponentSerialization.STREAM_CODEC, JournalPayload::heraldry, JournalPayload::new);
    /**
     * Any null section fails with IllegalArgumentException, including one produced while decoding.
     */
    public JournalPayload {
        if (objective == null || discoveries == null || campaigns == null || herbarium == null
                || archaeology == null || fossils == null || draconic == null || heraldry == null)
            throw new IllegalArgumentException("Missing journal section");
    }
    @Override public Type<JournalPayload> type() { return TYPE; }
}
