/*
 * Defines the server-to-client payload for crafting stock: a menu number, a lock mask and a map
 * from integer keys to counts, with a hand-written codec. Decoding ends in the compact
 * constructor, so received and locally built snapshots pass the same bounds checks.
 */
package dev.braritec.rpg.crafting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class CraftingProtocol {
    private CraftingProtocol() {}

    public record Snapshot(int menu, long locks, Map<Integer, Integer> items) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "sample_rpg", "crafting_stock_v1"));

        public Snapshot {
            // Map.copyOf makes the record's map immutable and rejects null keys or values.
            items = Map.copyOf(items);
            // locks may use only the low 36 bits, one per player slot, and each count lies between
            // 1 and 576 (64 * 9).
            if (menu < 0 || locks >>> 36 != 0 || items.size() > 4096
                    || items.entrySet().stream().anyMatch(e ->
                    e.getKey() < 0 || e.getValue() < 1 || e.getValue() > 64 * 9))
                throw new IllegalArgumentException("Crafting stock bounds");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                new StreamCodec<>() {
                    public Snapshot decode(RegistryFriendlyByteBuf b) {
                        int menu = b.readVarInt();
                        long locks = b.readLong();
                        int size = b.readVarInt();
                        // The length is checked before reading, so a bad size cannot drive a long
                        // loop or an oversized map.
                        if (size < 0 || size > 4096) throw new IllegalArgumentException("Stock size");
                        Map<Integer, Integer> items = new HashMap<>();
                        // A repeated key would silently replace the earlier count, so it is
                        // rejected instead.
                        for (int i = 0; i < size; i++) if (items.put(b.readVarInt(), b.readVarInt()) != null)
                            throw new IllegalArgumentException("Duplicate stock");
                        return new Snapshot(menu, locks, items);
                    }
                    public void encode(RegistryFriendlyByteBuf b, Snapshot s) {
                        b.writeVarInt(s.menu());
                        b.writeLong(s.locks());
                        b.writeVarInt(s.items().size());
                        // Entries are written in map iteration order; decoding rebuilds a map, so
                        // the order does not matter.
                        s.items().forEach((id, count) -> {
                            b.writeVarInt(id);
                            b.writeVarInt(count);
                        });
                    }
                };

        public Type<Snapshot> type() { return TYPE; }
    }
}
