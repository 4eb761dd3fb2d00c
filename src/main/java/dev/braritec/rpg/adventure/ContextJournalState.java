/*
 * Persists each player's contextual journal notes in world saved data, keyed by UUID string. Every
 * Notes value is normalised on construction, including when it is decoded from disk: it keeps only
 * catalog ids, at most 32 per list, with understood and hidden as subsets of known. get fetches or
 * creates the single instance from the server's data storage, and put marks it dirty only when a
 * player's notes actually change.
 */
package dev.braritec.rpg.adventure;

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

public final class ContextJournalState extends SavedData {
    public record Notes(List<String> known, List<String> understood, List<String> hidden, String focus) {
        public Notes {
            // Example: known ["bees","bees","x"] becomes ["bees"] if "x" is not a catalog id, and
            // understood ["bees","fishing"] then keeps only "bees".
            known = clean(known); understood = clean(understood).stream().filter(known::contains).toList();
            hidden = clean(hidden).stream().filter(known::contains).toList();
            // A focus that is unknown or hidden is cleared to no focus.
            if (!known.contains(focus) || hidden.contains(focus)) focus = "";
        }
        /**
         * limit comes after distinct, so the cap is 32 different catalog ids, not 32 raw elements.
         */
        private static List<String> clean(List<String> l){return l.stream().filter(ContextJournalCatalog::contains).distinct().limit(32).toList();}
        /**
         * The list codecs also cap each list at 32 on load, before the constructor cleans it.
         */
        static final Codec<Notes> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.listOf(0,32).fieldOf("known").forGetter(Notes::known),
                Codec.STRING.listOf(0,32).fieldOf("understood").forGetter(Notes::understood),
                Codec.STRING.listOf(0,32).fieldOf("hidden").forGetter(Notes::hidden), Codec.STRING.fieldOf("focus").forGetter(Notes::focus)).apply(i, Notes::new));
        public static Notes empty(){return new Notes(List.of(),List.of(),List.of(),"");}
    }
    private final Map<String, Notes> notes = new HashMap<>();
    /**
     * Decoding builds a fresh state and copies the loaded map in; encoding exposes the live map
     * directly.
     */
    private static final Codec<ContextJournalState> CODEC = Codec.unboundedMap(Codec.STRING, Notes.CODEC).xmap(m -> {ContextJournalState s=new ContextJournalState(); s.notes.putAll(m); return s;}, s -> s.notes);
    private static final SavedDataType<ContextJournalState> TYPE = new SavedDataType<>(IndustryCatalog.id("contextual_journal"), ContextJournalState::new, CODEC, DataFixTypes.LEVEL);
    public static ContextJournalState get(MinecraftServer s){return s.getDataStorage().computeIfAbsent(TYPE);} 
    /**
     * A player with no stored notes gets empty notes without anything being stored.
     */
    public Notes notes(UUID p){return notes.getOrDefault(p.toString(), Notes.empty());}
    /**
     * Records compare by value, so storing notes identical to the current ones, or empty notes for
     * a new player, neither writes nor marks the data dirty.
     */
    public void put(UUID p, Notes n){if(!n.equals(notes(p))){notes.put(p.toString(),n);setDirty();}}
}
