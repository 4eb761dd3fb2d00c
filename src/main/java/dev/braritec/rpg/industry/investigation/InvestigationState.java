/*
 * Keeps per-player investigation cases in world saved data, in one map keyed by strings built from
 * the player UUID. Live cases sit under "uuid:case" for case numbers 0 to 3, written by put and
 * read by get. archive copies a completed live case to a "uuid:history:..." key, and history lists
 * those copies for one player. Every change calls setDirty so the storage writes the map back out.
 */
package dev.braritec.rpg.industry.investigation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class InvestigationState extends SavedData {
    /**
     * Immutable case; observe, worked and finished return changed copies, so a caller must put the
     * result back to keep it.
     */
    public record Case(String dimension, long anchor, int clues, long target,
                       boolean work, boolean complete) {
        /**
         * The clues codec only accepts 0 to 3, so a saved case can hold just the bits 1 and 2.
         */
        public static final Codec<Case> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Case::dimension),
                Codec.LONG.fieldOf("anchor").forGetter(Case::anchor),
                Codec.intRange(0, 3).fieldOf("clues").forGetter(Case::clues),
                Codec.LONG.fieldOf("target").forGetter(Case::target),
                Codec.BOOL.fieldOf("work").forGetter(Case::work),
                Codec.BOOL.fieldOf("complete").forGetter(Case::complete)
        ).apply(i, Case::new));

        // Clue bit 2 also records the observed position as the target.
        public Case observe(int bit, long pos) {
            // Bits are ORed in, so repeating a clue changes nothing: clues 1 observed with bit 2
            // gives 3.
            return new Case(dimension, anchor, clues | bit, bit == 2 ? pos : target, work, complete);
        }

        public Case worked() {
            return new Case(dimension, anchor, clues, target, true, complete);
        }

        public Case finished() {
            return new Case(dimension, anchor, clues, target, work, true);
        }
    }

    private final Map<String, Case> records = new HashMap<>();

    /**
     * Loading copies the decoded map into a fresh state; saving hands out the live map itself.
     */
    private static final Codec<InvestigationState> CODEC = Codec.unboundedMap(Codec.STRING, Case.CODEC)
            .xmap(m -> { var s = new InvestigationState(); s.records.putAll(m); return s; }, s -> s.records);
    private static final SavedDataType<InvestigationState> TYPE =
            new SavedDataType<>(IndustryCatalog.id("small_investigations"), InvestigationState::new, CODEC, DataFixTypes.LEVEL);

    public static InvestigationState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Case get(UUID player, int case_) {
        return records.get(player + ":" + case_);
    }

    public List<Case> history(UUID player) {
        // Keys sort as strings, so entries order by case, then dimension, then anchor text rather
        // than anchor value.
        return records.entrySet().stream()
                .filter(e -> e.getKey().startsWith(player + ":history:"))
                .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toList();
    }

    public boolean archive(UUID player, int case_) {
        var c = get(player, case_);
        if (c == null || !c.complete()) return false;
        var key = player + ":history:" + case_ + ":" + c.dimension() + ":" + c.anchor();
        // The same case at the same dimension and anchor archives once; a second call returns
        // false.
        if (records.containsKey(key)) return false;
        // History is capped at 128 entries per player, counted by a scan of the whole map.
        if (history(player).size() >= 128) return false;
        records.put(key, c);
        setDirty();
        return true;
    }

    public void put(UUID player, int case_, Case value) {
        if (case_ < 0 || case_ > 3) throw new IllegalArgumentException("case");
        records.put(player + ":" + case_, value);
        setDirty();
    }
}
