/*
 * Keeps, in the server's saved data, a per-player list of brewing discoveries keyed by the
 * player's UUID string. Each entry holds base, reagent and result stacks, always stored with a
 * count of one, plus how many batches produced that combination. observe merges a batch into a
 * player's list. It raises counts for entries already known, puts every touched entry first, and
 * evicts the oldest once 128 are held. It marks the data dirty only when something was merged.
 */
package dev.braritec.rpg.settlement.brewing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-wide immutable discoveries, deduplicated by complete stack identity. */
public final class BrewJournal extends SavedData {
    public record Entry(ItemStack base, ItemStack reagent, ItemStack result, int batches) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(item -> item.group(
                ItemStack.CODEC.fieldOf("base").forGetter(Entry::base), ItemStack.CODEC.fieldOf("reagent").forGetter(Entry::reagent),
                ItemStack.CODEC.fieldOf("result").forGetter(Entry::result), Codec.intRange(1, 1_000_000).fieldOf("batches").forGetter(Entry::batches)
        ).apply(item, Entry::new));

        /**
         * Stacks that differ only in size are therefore stored identically.
         */
        public Entry {
            base = base.copyWithCount(1); reagent = reagent.copyWithCount(1); result = result.copyWithCount(1);
        }

        /**
         * Compares item and components of all three stacks; batches is ignored, so this is the
         * identity used for deduplication.
         */
        public boolean matches(Entry other) {
            return ItemStack.isSameItemSameComponents(base, other.base)
                    && ItemStack.isSameItemSameComponents(reagent, other.reagent)
                    && ItemStack.isSameItemSameComponents(result, other.result);
        }
    }

    private final Map<String, List<Entry>> records = new HashMap<>();
    /**
     * Each decoded or encoded list is capped at 128 entries, the same limit observe enforces.
     */
    private static final Codec<BrewJournal> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC.listOf(0, 128))
            .xmap(source -> { var journal = new BrewJournal(); journal.records.putAll(source); return journal; }, journal -> journal.records);
    private static final SavedDataType<BrewJournal> TYPE = new SavedDataType<>(IndustryCatalog.id("brewing_journal"),
            BrewJournal::new, CODEC, DataFixTypes.LEVEL);

    public static BrewJournal get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    public List<Entry> entries(UUID player) { return List.copyOf(records.getOrDefault(player.toString(), List.of())); }

    /**
     * A batch of [B, B, C] against stored [A(3), B(1)] first reduces to [B, C]. B is found and
     * re-added first as B(2), giving [B(2), A(3)]. C is new and goes in front with its own batches
     * value, giving [C, B(2), A(3)].
     */
    public void observe(UUID player, List<Entry> batch) {
        var entries = new ArrayList<>(entries(player));
        var seen = new ArrayList<Entry>();
        // Collapses duplicates inside the incoming batch so one call raises a count at most once.
        for (var entry : batch) if (seen.stream().noneMatch(entry::matches)) seen.add(entry);
        for (var entry : seen) {
            var index = -1;
            for (var item = 0; item < entries.size(); item++) if (entries.get(item).matches(entry)) { index = item; break; }
            if (index >= 0) {
                var existing = entries.remove(index);
                // The stored count, not the incoming entry's, is incremented, and it saturates at
                // the codec's 1,000,000 maximum.
                entry = new Entry(entry.base, entry.reagent, entry.result, Math.min(1_000_000, existing.batches + 1));
            } else if (entries.size() == 128) entries.removeLast();
            entries.addFirst(entry);
        }
        if (!seen.isEmpty()) { records.put(player.toString(), List.copyOf(entries)); setDirty(); }
    }
}
