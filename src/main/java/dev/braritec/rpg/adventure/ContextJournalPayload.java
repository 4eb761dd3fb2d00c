/*
 * Carries a contextual journal snapshot as a custom packet: an overview text, up to 32 entries, an
 * optional focus id, a hidden count and at most one help document. The compact constructor
 * validates every instance, so payloads built locally and payloads decoded from the network pass
 * the same checks. The codec only bounds the counts before its loops and leaves the remaining
 * checks to that constructor. Encoding and decoding must keep the same field order.
 */
package dev.braritec.rpg.adventure;

import dev.braritec.rpg.help.HelpDocumentKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ContextJournalPayload(Component overview, List<Entry> entries, String focus, int hidden,
                                    Map<String, Component> documents)
        implements CustomPacketPayload {
    public record Entry(String id, String topic, Component body, boolean available, boolean understood) {
        /**
         * Rejecting null parts here means the encoder never meets a null id, topic or body.
         */
        public Entry { Objects.requireNonNull(id); Objects.requireNonNull(topic); Objects.requireNonNull(body); }
    }
    /**
     * Convenience form for a journal with no help document.
     */
    public ContextJournalPayload(Component overview, List<Entry> entries, String focus, int hidden) {
        this(overview, entries, focus, hidden, Map.of());
    }
    public ContextJournalPayload {
        Objects.requireNonNull(overview); Objects.requireNonNull(focus);
        // Both copies are immutable snapshots, so later changes to the caller's collections cannot
        // bypass the checks below.
        entries = List.copyOf(entries); documents = Map.copyOf(documents);
        // At most one document is allowed. Its key must be in HelpDocumentKeys.DYNAMIC, and its
        // plain text may be at most 16384 characters long.
        if (documents.size() > 1 || documents.entrySet().stream().anyMatch(e -> !HelpDocumentKeys.DYNAMIC.contains(e.getKey()) || e.getValue().getString().length() > 16384))
            throw new IllegalArgumentException("Invalid help document");
        // The 32 limits match the 32-character string limit the codec uses. Ids must also be
        // unique: two entries with the same id give a distinct count lower than the size.
        if (entries.size() > 32 || hidden < 0 || hidden > 32 || focus.length() > 32
                || entries.stream().anyMatch(e -> !validEntry(e)) || entries.stream().map(Entry::id).distinct().count() != entries.size())
            throw new IllegalArgumentException("Invalid notebook");
        // An empty focus means no focus; any other value must be the id of one of the entries.
        if (!focus.isEmpty() && entries.stream().noneMatch(e -> e.id().equals(focus)))
            throw new IllegalArgumentException("Unknown focus");
    }
    /**
     * Because && binds tighter than ?:, "server_rules" is accepted only with topic "rules" even
     * though it is not a catalog idea. Every other id must be in the catalog and carry that idea's
     * topic. Example: "pottery" with "archaeology" passes, "pottery" with "pottery" fails.
     */
    public static boolean validEntry(Entry e) {
        return e.id().equals("server_rules") ? e.topic().equals("rules") : ContextJournalCatalog.contains(e.id())
                && ContextJournalCatalog.get(e.id()).topic().equals(e.topic());
    }
    public static final CustomPacketPayload.Type<ContextJournalPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse("braritec_rpg:context_journal_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ContextJournalPayload> CODEC = new StreamCodec<>() {
        @Override public ContextJournalPayload decode(RegistryFriendlyByteBuf b) {
            // The count is checked before the loop, so a negative or oversized value fails before
            // any entry is read.
            Component overview = ComponentSerialization.STREAM_CODEC.decode(b); int count = b.readVarInt();
            if (count < 0 || count > 32) throw new IllegalArgumentException("Notebook size");
            ArrayList<Entry> entries = new ArrayList<>();
            // Java evaluates constructor arguments left to right, so this reads id, topic, body,
            // available and understood in the order encode writes them.
            for (int i = 0; i < count; i++) entries.add(new Entry(b.readUtf(32), b.readUtf(32), ComponentSerialization.STREAM_CODEC.decode(b), b.readBoolean(), b.readBoolean()));
            String focus = b.readUtf(32); int hidden = b.readVarInt(); int dynamic = b.readVarInt();
            // Mirrors the constructor's limit of one help document.
            if (dynamic < 0 || dynamic > 1) throw new IllegalArgumentException("Help document size");
            LinkedHashMap<String, Component> docs = new LinkedHashMap<>();
            for (int i = 0; i < dynamic; i++) docs.put(b.readUtf(32), ComponentSerialization.STREAM_CODEC.decode(b));
            // The constructor re-validates ids, topics, uniqueness, focus and the document key.
            return new ContextJournalPayload(overview, entries, focus, hidden, docs);
        }
        @Override public void encode(RegistryFriendlyByteBuf b, ContextJournalPayload p) {
            ComponentSerialization.STREAM_CODEC.encode(b, p.overview()); b.writeVarInt(p.entries().size());
            // Strings are written with the same 32-character maximum the decoder reads with, so
            // anything encoded here fits the decoder's limit.
            for (Entry e : p.entries()) { b.writeUtf(e.id(),32); b.writeUtf(e.topic(),32); ComponentSerialization.STREAM_CODEC.encode(b,e.body()); b.writeBoolean(e.available()); b.writeBoolean(e.understood()); }
            b.writeUtf(p.focus(),32); b.writeVarInt(p.hidden()); b.writeVarInt(p.documents().size());
            for (var e : p.documents().entrySet()) { b.writeUtf(e.getKey(), 32); ComponentSerialization.STREAM_CODEC.encode(b, e.getValue()); }
        }
    };
    @Override public Type<ContextJournalPayload> type() { return TYPE; }
}
